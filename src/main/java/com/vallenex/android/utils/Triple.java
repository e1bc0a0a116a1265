/*
 * Holds three values in public final fields that are read directly without getters; of() builds
 * one with the type arguments inferred.
 */
package com.vallenex.android.utils;

/**
 * An immutable group of three values.
 */
public final class Triple<A, B, C> {

    public final A first;
    public final B second;
    public final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triple<A, B, C> of(A first, B second, C third) {
        return new Triple<A, B, C>(first, second, third);
    }
}
