package com.vallenex.android.interfaces;

/**
 * An item tagged with the source it comes from.
 */
public interface SourcedItem
{
    MultipleAvailableSources.Source getSource();

    void setSource(MultipleAvailableSources.Source source);
}
