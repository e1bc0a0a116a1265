/*
 * Holds a star rating and a flag for whether any rating was present, on top of the common object
 * fields. It is filled from defaults, from JSON, or from a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order: superclass data, then the rating double, then the
 * rated byte.
 */
package com.vallenex.android.backoffice.recommendations;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONObject;

public class ItvRatedObject extends ItvCommonObject
{

    private double rating;
    private boolean rated;

    public ItvRatedObject(){
        this.rating = 0.0;
        this.rated = false;
    }
    
    public ItvRatedObject(ItvObjectType type){
        // Starts from the no-rating defaults set by the no-argument constructor, then only
        // overrides the inherited type.
        this();
        this.type = type;
    }

    public ItvRatedObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
        // The rated flag depends only on whether the "relatedRatings" key exists. The rating
        // itself is read separately from that object's "stars" entry through the parser.
        this.rated = json.has("relatedRatings");
        this.rating = parser.getDouble(json, "relatedRatings", "stars");
    }

    public ItvRatedObject(Parcel in){
        super(in);
        rating = in.readDouble();
        // Must read in the same order writeToParcel writes. Any nonzero byte counts as rated.
        rated = in.readByte() != 0;
    }

    public double getStarRating(){
        return rating;
    }

    public boolean isRated(){
        return rated;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(rating);
        // The boolean is stored as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (rated ? 1 : 0));
    }
    
    public static final Parcelable.Creator<ItvRatedObject> CREATOR = new Parcelable.Creator<ItvRatedObject>() {
        
        @Override
        public ItvRatedObject createFromParcel(Parcel in) {
            return new ItvRatedObject(in);
        }
        
        @Override
        public ItvRatedObject[] newArray(int size) {
            return new ItvRatedObject[size];
        }
    };

    @Override
    public String toString() {
        return "ItvRatedObject [rating=" + rating + ", rated=" + rated + "]";
    }

}
