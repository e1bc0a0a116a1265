package com.vallenex.android.interfaces;

/**
 * An item which can be purchased. It holds a {@link PurchasableUnit}.
 */
public interface Purchasable extends PurchasableUnit
{
    PurchasableUnit getPurchasableUnit();

    void setPurchasableUnit(PurchasableUnit unit);
}
