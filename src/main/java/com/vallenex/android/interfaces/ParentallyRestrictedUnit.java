package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ItvObjectType;

public interface ParentallyRestrictedUnit extends Parcelable
{
    /*
     * Text names for additional Bundle info
     */
    String ADULT = "ParentalyRestricted.adult";
    /**
     * These keys are stored in a Bundle and read back by the same text. Changing any of them
     * breaks reading of data that was saved earlier.
     */
    String TYPE = "ParentalyRestricted.type";
    String RATING_DATA = "ParentalyRestricted.rating_data";

    /*
     * Values for Adult
     */
    int IS_ADULT = 1;
    /**
     * These are the only values getAdult is documented to return. UNKNOWN is kept separate from
     * NON_ADULT, so a missing flag is never read as non-adult.
     */
    int NON_ADULT = 2;
    int UNKNOWN = 3;

    /**
     * Get the type.
     *
     * @return the type
     */
    ItvObjectType getType();

    /**
     * Whether the unit is parentally restricted.
     *
     * @return whether the unit is restricted
     */
    boolean isRestricted();

    /**
     * <p>Whether <b>unit</b> is marked as restricted.</p>
     *
     * @return If the unit is marked as restricted.
     */
    boolean isMarkedAsRestricted();

    /**
     * Get the rating.
     *
     * @return the rating
     */
    String getRating();

    /**
     * Get the adult flag: 1 - for adult, 2 - for non-adult, 3 - unknown.
     *
     * @return the adult flag
     */
    int getAdult();

    /**
     * Get the asset parental data.
     *
     * @return the rating data object
     */
    ParentalControlManager.AssetParentalData getRatingData();

    /**
     * Gets the parental response object for the unit.
     *
     * @return response object
     */
    ParentalControlManager.Response getParentalResponseObject();
}
