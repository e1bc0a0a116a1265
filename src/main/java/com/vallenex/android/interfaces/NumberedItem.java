package com.vallenex.android.interfaces;

/**
 * A numbered content object. It holds a {@link NumberedItemUnit}.
 */
public interface NumberedItem extends CommonInfo, NumberedItemUnit
{
    NumberedItemUnit getNumberedItemUnit();

    void setNumberedItemUnit(NumberedItemUnit unit);
}
