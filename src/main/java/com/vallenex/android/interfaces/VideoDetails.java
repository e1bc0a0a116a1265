package com.vallenex.android.interfaces;

/**
 * A content object with video details, credits and genre. It holds a {@link VideoDetailsUnit}.
 */
public interface VideoDetails extends CommonInfo, VideoDetailsUnit, Credits, Genre
{
    VideoDetailsUnit getVideoDetailsUnit();

    void setVideoDetailsUnit(VideoDetailsUnit unit);
}
