package com.vallenex.android.interfaces;

/**
 * An item with sourced programs. It holds a {@link MultipleSourcesUnit}.
 */
public interface MultipleSources extends MultipleAvailableSources, MultipleSourcesUnit
{
    MultipleSourcesUnit getMultipleSourcesUnit();

    void setMultipleSourcesUnit(MultipleSourcesUnit unit);
}
