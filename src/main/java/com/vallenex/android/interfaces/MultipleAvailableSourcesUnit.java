package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * The sources an item is available from. Implemented by
 * {@link com.vallenex.android.interfaces.impl.MultipleAvailableSourcesImpl}.
 */
public interface MultipleAvailableSourcesUnit extends Parcelable
{
    MultipleAvailableSources.Source[] getAvailableSources();

    MultipleAvailableSources.MainSource getMainSource();
}
