package com.vallenex.android.interfaces;

/**
 * An object with credits. It holds a {@link CreditsUnit}.
 */
public interface Credits extends CreditsUnit
{
    CreditsUnit getCreditsUnit();

    void setCreditsUnit(CreditsUnit unit);
}
