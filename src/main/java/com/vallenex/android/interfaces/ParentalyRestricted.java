package com.vallenex.android.interfaces;

/**
 * An object holding a {@link ParentallyRestrictedUnit}. The name is misspelled on purpose: it is
 * used this way across the code base.
 */
public interface ParentalyRestricted extends ParentallyRestrictedUnit
{
    ParentallyRestrictedUnit getParentallyRestrictedUnit();

    void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit);
}
