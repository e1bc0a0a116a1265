package com.vallenex.android.interfaces;

/**
 * A season of a series. It holds a {@link TvSeasonUnit}.
 */
public interface TvSeason extends TvSeasonUnit
{
    TvSeasonUnit getTvSeasonUnit();

    void setTvSeasonUnit(TvSeasonUnit unit);
}
