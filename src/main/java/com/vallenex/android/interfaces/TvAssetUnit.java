/*
 * Describes a parcelable TV asset that exposes metadata and season objects, a series id, an nDVR
 * flag and a schedule type, with string key constants named after the interface; ScheduleType
 * turns short codes into types and tells series from non-series.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;
import android.support.annotation.Nullable;

public interface TvAssetUnit extends Parcelable
{
    String METADATA_ID = "TvAssetUnit.metadata_id";
    String SERIES_ID = "TvAssetUnit.series_id";
    String SEASON_URI = "TvAssetUnit.season_uri";
    String NDVR_ENABLED = "TvAssetUnit.ndvr_enabled";
    String EPISODIC = "TvAssetUnit.episodic";
    String SCHEDULE_TYPE = "TvAssetUnit.schedule_type";

    enum ScheduleType
    {
        MOVIE ("MO"),
        EPISODE ("SE"),
        SPECIAL ("SS"),
        MASTER ("SM"),
        ONE_TIME ("OT"),
        OTHER ("");

        private String key;

        ScheduleType(String key)
        {
            this.key = key;
        }

        /**
         * Compares the input case-insensitively with each key in declaration order, so "se" gives
         * EPISODE; unmatched or null input falls through to OTHER.
         */
        public static ScheduleType from(String string)
        {
            for(ScheduleType type : ScheduleType.values())
            {
                if(type.key.equalsIgnoreCase(string))
                {
                    return type;
                }
            }

            return OTHER;
        }

        /**
         * Is asset complete series, check {@link ScheduleType} to figure out if the asset is a movie
         * or series (i.e. master of a series, series itself, or series extension like special)
         *
         * @return boolean
         */
        public boolean isSeries()
        {
            // MOVIE, ONE_TIME and OTHER all count as non-series.
            switch (this)
            {
                case EPISODE:
                case SPECIAL:
                case MASTER:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * May return null, so callers must check before use.
     */
    @Nullable CommonInfo getMetadataObject();

    String getSeriesId();

    boolean isNdvrEnabled();

    @Nullable CommonInfo getSeasonObject();

    ScheduleType getScheduleType();
}
