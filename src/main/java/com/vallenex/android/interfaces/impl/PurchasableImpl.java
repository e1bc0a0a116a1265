/*
 * Holds the purchase terms for one item (price, free and purchased flags, rent time, due date,
 * playable id). It is copied from another PurchasableUnit, read from a mapped JSON response, or
 * restored from a Parcel. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, with the booleans stored as single bytes.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

public class PurchasableImpl implements PurchasableUnit, Parcelable {

    private double mPrice;

    private boolean mFree, mPurchased;

    private int mRentTime;

    private long mDueDate;

    private String mPlayableId;

    /**
     * Copies each value through the interface getters, so the free flag is taken as the source
     * reports it rather than derived from the price.
     */
    public PurchasableImpl(PurchasableUnit purchasable) {
        mPrice = purchasable.getPrice();
        mFree = purchasable.isFree();
        mPurchased = purchasable.isPurchased();
        mRentTime = purchasable.getRentTime();
        mDueDate = purchasable.getDueDate();
        mPlayableId = purchasable.getPlayableId();
    }

    public PurchasableImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject result) {
        mPrice = dataMapper.valueFor(parser, result, "PurchasableUnit.price", 0.0);
        // The free flag is derived, not read: a missing or 0.0 price makes the item free, while a
        // price of 0.99 does not.
        mFree = mPrice == 0.0;
        mPurchased = dataMapper.valueFor(parser, result, "PurchasableUnit.purchased", false);
        // Missing values fall back to 0 for rent time and due date, and to an empty playable id.
        mRentTime = dataMapper.valueFor(parser, result, "PurchasableUnit.rent_time", 0);
        mDueDate = dataMapper.valueFor(parser, result, "PurchasableUnit.due_date", 0L);
        mPlayableId = dataMapper.valueFor(parser, result, "PurchasableUnit.playable_id", "");
    }

    protected PurchasableImpl(Parcel in) {
        mPrice = in.readDouble();
        // Any nonzero byte reads as true, matching the 1 or 0 that writeToParcel writes.
        mFree = in.readByte() != 0;
        mPurchased = in.readByte() != 0;
        mRentTime = in.readInt();
        mDueDate = in.readLong();
        mPlayableId = in.readString();
    }

    @Override
    public double getPrice() {
        return mPrice;
    }

    @Override
    public boolean isFree() {
        return mFree;
    }

    @Override
    public boolean isPurchased() {
        return mPurchased;
    }

    @Override
    public int getRentTime() {
        return mRentTime;
    }

    @Override
    public long getDueDate() {
        return mDueDate;
    }

    @Override
    public String getPlayableId() {
        return mPlayableId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mPrice);
        dest.writeByte((byte) (mFree ? 1 : 0));
        dest.writeByte((byte) (mPurchased ? 1 : 0));
        dest.writeInt(mRentTime);
        dest.writeLong(mDueDate);
        dest.writeString(mPlayableId);
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<PurchasableImpl> CREATOR = new Creator<PurchasableImpl>() {
        @Override
        public PurchasableImpl createFromParcel(Parcel in) {
            return new PurchasableImpl(in);
        }

        @Override
        public PurchasableImpl[] newArray(int size) {
            return new PurchasableImpl[size];
        }
    };

}
