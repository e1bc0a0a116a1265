/*
 * Gives a show its own parcelable type on top of ItvTvMovieObject. It adds no fields or behavior,
 * and both constructors and writeToParcel defer to the parent, so its parcel layout matches the
 * parent's.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

public class ItvTvShowObject extends ItvTvMovieObject implements Parcelable {

    public ItvTvShowObject(ItvJSONParser<?> parser, JSONObject response) {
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

    protected ItvTvShowObject(Parcel in) {
        super(in);
    }

    /**
     * Its own CREATOR lets unparceling return an ItvTvShowObject rather than the parent type.
     */
    public static final Creator<ItvTvShowObject> CREATOR = new Creator<ItvTvShowObject>() {
        @Override
        public ItvTvShowObject createFromParcel(Parcel source) {
            return new ItvTvShowObject(source);
        }

        @Override
        public ItvTvShowObject[] newArray(int size) {
            return new ItvTvShowObject[size];
        }
    };

}
