package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;

import java.util.List;

/**
 * The sourced programs of an item, per source type. Implemented by
 * {@link com.vallenex.android.interfaces.impl.MultipleSourcesImpl}.
 */
public interface MultipleSourcesUnit extends Parcelable
{
    /**
     * Copies the title and images onto every sourced program.
     * @param title the title
     * @param images the images
     */
    void setCommonSourcesFields(String title, List<ItvCommonObject.Image> images);

    /**
     * @param types the wanted source types
     * @return the sourced programs of those types
     */
    ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... types);
}
