package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * The number of an item in a list, e.g. a season or an episode. Implemented by
 * {@link com.vallenex.android.interfaces.impl.NumberedItemImpl}.
 */
public interface NumberedItemUnit extends Parcelable
{
    int getNumber();

    /**
     * Get the number as text.
     * @param prefix the text put before the number
     * @param minChars the minimum number of digits
     * @return the number as text
     */
    String getNumberAsString(String prefix, int minChars);
}
