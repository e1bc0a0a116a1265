package com.vallenex.android.interfaces;

/**
 * An episode of a series. It holds an {@link EpisodicUnit}.
 */
public interface Episodic extends EpisodicUnit
{
    EpisodicUnit getEpisodicUnit();

    void setEpisodicUnit(EpisodicUnit unit);
}
