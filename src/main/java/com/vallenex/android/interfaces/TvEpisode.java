package com.vallenex.android.interfaces;

/**
 * An episode of a series with its sourced programs.
 */
public interface TvEpisode extends Episodic, MultipleSources
{
    String getSeasonUri();
}
