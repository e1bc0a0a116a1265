package com.vallenex.android.interfaces;

/**
 * A content object which can be played. It holds a {@link PlayableUnit}.
 */
public interface Playable extends CommonInfo, PlayableUnit
{
    PlayableUnit getPlayableUnit();

    void setPlayableUnit(PlayableUnit unit);
}
