package com.vallenex.android.interfaces;

/**
 * A detailed EPG program. It holds a {@link TvAssetUnit}.
 */
public interface TvAsset extends TvProgram, VideoDetails, TvAssetUnit
{
    TvAssetUnit getTvAssetUnit();

    void setTvAssetUnit(TvAssetUnit unit);
}
