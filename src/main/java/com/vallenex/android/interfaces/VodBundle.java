package com.vallenex.android.interfaces;

/**
 * A VOD bundle. It holds a {@link VodBundleUnit}.
 */
public interface VodBundle extends VodBundleUnit
{
    VodBundleUnit getVodBundleUnit();

    void setVodBundleUnit(VodBundleUnit unit);
}
