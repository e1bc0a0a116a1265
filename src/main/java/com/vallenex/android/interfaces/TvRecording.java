package com.vallenex.android.interfaces;

/**
 * A recording task or recorded asset. It holds a {@link TvRecordingUnit}.
 */
public interface TvRecording extends TvAsset, Episodic, TvRecordingUnit
{
    TvRecordingUnit getTvRecordingUnit();

    void setTvRecordingUnit(TvRecordingUnit unit);
}
