package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * The video details of an object. Implemented by
 * {@link com.vallenex.android.interfaces.impl.VideoDetailsImpl}.
 */
public interface VideoDetailsUnit extends Parcelable
{
    int getDuration();

    boolean isHD();

    boolean isCC();

    String getYear();

    boolean hasTrailer();

    /**
     * @return the trailer uri
     */
    String getTrailer();
}
