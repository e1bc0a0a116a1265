package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * The purchase data of an item. Implemented by
 * {@link com.vallenex.android.interfaces.impl.PurchasableImpl}.
 */
public interface PurchasableUnit extends Parcelable
{
    double getPrice();

    boolean isFree();

    boolean isPurchased();

    int getRentTime();

    long getDueDate();

    String getPlayableId();
}
