package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * The channel data of a TV channel. Implemented by
 * {@link com.vallenex.android.interfaces.impl.TvChannelImpl}.
 */
public interface TvChannelUnit extends Parcelable
{
    int getChannelId();

    String getCallSign();

    /**
     * @return the channel number as text, as displayed
     */
    String getChannelNumber();

    int getChannelIntNumber();

    boolean isCatchupEnabled();

    boolean isNDVREnabled();
}
