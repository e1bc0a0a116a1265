package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * An item available from several sources. It holds a {@link MultipleAvailableSourcesUnit}.
 */
public interface MultipleAvailableSources extends MultipleAvailableSourcesUnit
{
    /**
     * The source types, parsed by name from the JSON "type". Parcelled by ordinal, so keep the
     * order.
     */
    enum Source
    {
        LIVE_TV,
        CATCHUP_TV,
        RECORDINGS,
        FUTURE_LIVE_TV,
        UNKNOWN
    }

    /**
     * The main source of an item: a channel and a start time.
     */
    interface MainSource extends Parcelable
    {
        int getChannelId();

        long getStartDateTime();
    }

    MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit();

    void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit unit);
}
