package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.SourcedItem;

import org.json.JSONObject;

/**
 * Backoffice based implementation of program object, supports sourcing
 */
public class ItvSourcedProgramObject extends ItvProgramObject implements SourcedItem, Parcelable {

    /**
     * CREATOR object, for reconstructing a parcelable
     */
    public static final Parcelable.Creator<ItvSourcedProgramObject> CREATOR = new Parcelable.Creator<ItvSourcedProgramObject>() {

        @Override
        public ItvSourcedProgramObject createFromParcel(Parcel in) {
            // A separate CREATOR is needed so unparceling builds this subclass and reads the
            // trailing source ordinal. The parent CREATOR would leave that int unread.
            return new ItvSourcedProgramObject(in);
        }

        @Override
        public ItvSourcedProgramObject[] newArray(int size) {
            return new ItvSourcedProgramObject[size];
        }
    };

    private MultipleAvailableSources.Source mSource;

    /**
     * Constructor
     *
     * @param parser parser
     * @param json JSON object
     */
    public ItvSourcedProgramObject(ItvJSONParser<?> parser, JSONObject json) {
        // mSource stays null here until setSource() is called.
        super(parser, json);
    }

    /**
     * Constructor for parcelable
     *
     * @param in an instance of Parcel containing the data defining this object
     */
    protected ItvSourcedProgramObject(Parcel in) {
        super(in);
        // Reads the int written last by writeToParcel, after all parent units. It depends on the
        // enum's declaration order, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        mSource = MultipleAvailableSources.Source.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // setSource() must have been called with a non-null value first, or ordinal() throws
        // NullPointerException.
        dest.writeInt(mSource.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public MultipleAvailableSources.Source getSource() {
        return mSource;
    }

    @Override
    public void setSource(MultipleAvailableSources.Source source) {
        mSource = source;
    }
}
