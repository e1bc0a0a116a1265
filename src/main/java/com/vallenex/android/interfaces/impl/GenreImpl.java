/*
 * Wraps one genre string, defaulting to "", and carries it through a Parcel as a single string.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.interfaces.GenreUnit;

public class GenreImpl implements GenreUnit, Parcelable {

    public GenreImpl() {}

    /**
     * Reads the one string that writeToParcel writes.
     */
    protected GenreImpl(Parcel in) {
        mGenre = in.readString();
    }

    public GenreImpl(GenreUnit src) {
        mGenre = src.getGenre();
    }

    /**
     * Stores the value as given, including null.
     */
    @Override
    public void setGenre(String genre) {
        this.mGenre = genre;
    }

    @Override
    public String getGenre() {
        return mGenre;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGenre);
    }

    public static final Creator<GenreImpl> CREATOR = new Creator<GenreImpl>() {
        @Override
        public GenreImpl createFromParcel(Parcel in) {
            return new GenreImpl(in);
        }

        @Override
        public GenreImpl[] newArray(int size) {
            return new GenreImpl[size];
        }
    };

    private String mGenre = "";
}
