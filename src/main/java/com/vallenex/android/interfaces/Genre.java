package com.vallenex.android.interfaces;

/**
 * An object with a genre. It holds a {@link GenreUnit}.
 */
public interface Genre extends GenreUnit
{
    GenreUnit getGenreUnit();

    void setGenreUnit(GenreUnit unit);
}
