package com.vallenex.android.constants;

/**
 * Image "usage" values sent by the back office; each constant is named exactly as the JSON value.
 * Images are parcelled by ordinal, so new constants go at the end.
 */
public enum ImageUsage {
    BROWSE,
    DETAILS,
    CH_LOGO,
    S_DESC
}
