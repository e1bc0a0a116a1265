package com.vallenex.android.interfaces;

/**
 * A VOD asset. It holds a {@link VodAssetUnit}.
 */
public interface VodAsset extends VideoDetails, VodAssetUnit
{
    VodAssetUnit getVodAssetUnit();

    void setVodAssetUnit(VodAssetUnit unit);
}
