package com.vallenex.android.interfaces;

/**
 * A recording device object.
 */
public interface Recorder extends RecorderUnit
{
}
