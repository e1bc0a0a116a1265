package com.vallenex.android.interfaces;

import android.os.Parcelable;

import java.util.List;

/**
 * The contents of a VOD bundle and the playable used to play it.
 */
public interface VodBundleUnit extends Parcelable
{
    List<CommonInfo> getContents();

    void setContents(List<CommonInfo> contents);

    Playable getPlayable();

    void setPlayable(Playable playable);
}
