/*
 * Wraps a single int number and formats it on request as a prefixed, zero-padded string. The last
 * formatted result is cached together with the prefix and width that produced it. A negative
 * number, which the JSON constructor uses when the key is absent, formats as an empty string. The
 * number and the cache are all parcelled.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/**
 * Basic impl of the NumberedItemUnit.
 *
 */
public class NumberedItemImpl implements NumberedItemUnit, Parcelable {

    public static final Parcelable.Creator<NumberedItemImpl> CREATOR = new Parcelable.Creator<NumberedItemImpl>() {
        @Override
        public NumberedItemImpl createFromParcel(Parcel source) {
            return new NumberedItemImpl(source);
        }

        @Override

        public NumberedItemImpl[] newArray(int size) {
            return new NumberedItemImpl[size];
        }
    };

    private final int mNumber;
    /**
     * prefix and minChars record the arguments of the last getNumberAsString call, and
     * mFormattedNumber records its output. Starting from null and -1, the first call with a
     * non-null prefix always formats.
     */
    private String prefix = null;
    private int minChars = -1;
    private String mFormattedNumber = null;

    public NumberedItemImpl(int number) {
        mNumber = number;
    }

    /**
     * Copies only the number, so the formatting cache starts empty.
     */
    public NumberedItemImpl(NumberedItemUnit copied) {
        mNumber = copied.getNumber();
    }

    protected NumberedItemImpl(Parcel in) {
        prefix = in.readString();
        minChars = in.readInt();
        mFormattedNumber = in.readString();
        mNumber = in.readInt();
    }

    /**
     * Creates an instance for the NumberedItemUnit interface.
     *
     * @param mapper   the ResponseDataMapper instance used to extract the data from the JSON.
     * @param builder  the ItvJSONParser instance which should be used to extract the data.
     * @param jsonData the source JSONObject instance.
     */
    public NumberedItemImpl(ResponseDataMapper mapper, ItvJSONParser<?> builder, JSONObject jsonData) {
        // Gives -1 when the key is missing, which getNumberAsString later turns into "".
        mNumber = mapper.valueFor(builder, jsonData, "NumberedItemUnit.number", -1);
    }

    @Override
    public int getNumber() {
        return mNumber;
    }

    @Override
    public String getNumberAsString(String prefix, int minChars) {
        // Formats again only when the width or prefix differs from the previous call. Example:
        // number 7 with prefix "Ch" and minChars 3 uses "%03d" and gives "Ch007", while minChars 0
        // gives "Ch7".
        if (this.minChars != minChars || !prefix.equals(this.prefix)) {
            this.prefix = prefix;
            this.minChars = minChars;

            if (mNumber >= 0) {
                String format = this.minChars > 0 ? "%0" + this.minChars + "d" : "%d";
                mFormattedNumber = this.prefix + String.format(format, mNumber);
            } else {
                mFormattedNumber = "";
            }
        }

        return mFormattedNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeString(prefix);
        dest.writeInt(minChars);
        dest.writeString(mFormattedNumber);
        dest.writeInt(mNumber);
    }
}
