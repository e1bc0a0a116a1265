package com.vallenex.android.utils.async;

/**
 * Something whose work can be requested, or re-requested, with an urgency.
 */
public interface Pokeable {

    /**
     * Requests the work with the given urgency.
     */
    void poke(Pipeline.Priority urgency);

    /**
     * Requests the work with the urgency already in effect.
     */
    void poke();
}
