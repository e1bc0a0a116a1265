package com.vallenex.android.interfaces;

/**
 * An EPG program. It holds a {@link TvProgramUnit}.
 */
public interface TvProgram extends CommonInfo, TvProgramUnit
{
    TvProgramUnit getTvProgramUnit();

    void setTvProgramUnit(TvProgramUnit unit);
}
