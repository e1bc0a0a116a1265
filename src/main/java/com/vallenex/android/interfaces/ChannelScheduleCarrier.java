package com.vallenex.android.interfaces;

/**
 * Carries a channel together with one of its programs.
 */
public interface ChannelScheduleCarrier
{
    TvChannel getChannel();

    TvProgram getSchedule();
}
