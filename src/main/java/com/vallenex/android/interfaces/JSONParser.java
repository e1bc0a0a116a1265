package com.vallenex.android.interfaces;

/**
 * Marker for parsers that read model objects from JSON (see ItvJSONParser).
 */
public interface JSONParser {
}
