package com.vallenex.android.interfaces;

/**
 * An object kept once per process in the ItvFusionApp registry.
 */
public interface Singleton {

    /**
     * The class this instance is registered and looked up under.
     */
    Class<? extends Singleton> hashClass();

    /**
     * Releases the instance's resources when it leaves the registry.
     */
    void cleanup();
}
