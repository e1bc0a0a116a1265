package com.vallenex.android.interfaces;

/**
 * Marker for activities whose pause is a navigation inside the app rather than the app going to
 * the background.
 */
public interface InAppNavigation {
}
