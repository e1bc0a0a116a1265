package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * The genre of an object. Implemented by {@link com.vallenex.android.interfaces.impl.GenreImpl}.
 */
public interface GenreUnit extends Parcelable
{
    String getGenre();

    void setGenre(String genre);
}
