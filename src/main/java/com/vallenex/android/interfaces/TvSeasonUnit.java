package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * The episodes of a season. Implemented by {@link com.vallenex.android.interfaces.impl.TvSeasonImpl}.
 */
public interface TvSeasonUnit extends Parcelable
{
    NumberedItem[] getEpisodes();

    /**
     * @param episodeNumber the episode number
     * @return the index of that episode in {@link #getEpisodes()}
     */
    int indexOfEpisode(int episodeNumber);
}
