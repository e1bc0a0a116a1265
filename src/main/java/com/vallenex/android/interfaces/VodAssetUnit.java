/*
 * Parcelable VOD asset with a settable trailer Playable, an episode title and its key.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface VodAssetUnit extends Parcelable
{
    String EPISODE_TITLE = "VodAssetUnit.episode_title";

    Playable getTrailerPlayable();

    void setTrailerPlayable(Playable trailerPlayable);

    String getEpisodeTitle();
}
