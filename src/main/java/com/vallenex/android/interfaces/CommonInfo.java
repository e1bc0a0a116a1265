package com.vallenex.android.interfaces;

/**
 * The base contract of every content object. It holds a {@link CommonInfoUnit} and is parentally
 * restricted.
 */
public interface CommonInfo extends CommonInfoUnit, ParentalyRestricted
{
    CommonInfoUnit getCommonInfoUnit();

    /**
     * Sets the held {@link CommonInfoUnit}. Note the name: it is not setCommonInfoUnit.
     * @param unit the unit
     */
    void setCommonInfo(CommonInfoUnit unit);
}
