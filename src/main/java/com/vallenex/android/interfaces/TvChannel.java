package com.vallenex.android.interfaces;

/**
 * A playable TV channel. It holds a {@link TvChannelUnit}.
 */
public interface TvChannel extends Playable, TvChannelUnit
{
    TvChannelUnit getTvChannelUnit();

    void setTvChannelUnit(TvChannelUnit unit);
}
