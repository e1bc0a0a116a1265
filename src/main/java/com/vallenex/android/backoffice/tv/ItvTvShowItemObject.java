/*
 * Gives a show item its own parcelable type on top of ItvTvMovieItemObject. It adds no fields or
 * behavior, and both constructors and writeToParcel defer to the parent, so its parcel layout
 * matches the parent's.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

public class ItvTvShowItemObject extends ItvTvMovieItemObject implements Parcelable {

    public ItvTvShowItemObject(ItvJSONParser<?> parser, JSONObject response) {
        super(parser, response);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ItvTvShowItemObject(Parcel in) {
        super(in);
    }

    /**
     * Its own CREATOR lets unparceling return an ItvTvShowItemObject rather than the parent type.
     */
    public static final Creator<ItvTvShowItemObject> CREATOR = new Creator<ItvTvShowItemObject>() {
        @Override
        public ItvTvShowItemObject createFromParcel(Parcel source) {
            return new ItvTvShowItemObject(source);
        }

        @Override
        public ItvTvShowItemObject[] newArray(int size) {
            return new ItvTvShowItemObject[size];
        }
    };

}
