package com.vallenex.android.interfaces;

import android.content.Context;
import android.os.Parcelable;

/**
 * The season and episode data of an episode. Implemented by
 * {@link com.vallenex.android.interfaces.impl.EpisodicImpl}.
 */
public interface EpisodicUnit extends Parcelable
{
    /**
     * Get the displayed season/episode text.
     * @param context the context used for the resources
     * @return the season/episode text
     */
    String getSeasonEpisodeString(Context context);

    String getEpisodeTitle();

    void setEpisodeTitle(String episodeTitle);

    int getEpisodeNumber();

    int getSeasonNumber();
}
