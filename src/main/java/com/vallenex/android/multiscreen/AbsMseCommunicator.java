package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.interfaces.Singleton;

import java.lang.ref.WeakReference;

/**
 * Transport of multiscreen commands. Every concrete subclass must declare its own static
 * no-arg getInstance(), which ItvScreenDevice.getCommunicator() finds by reflection.
 */
public abstract class AbsMseCommunicator implements Singleton {

	/**
	 * Shared by all communicators, so the static read loops can reach it. StbManager sets it.
	 */
	protected static WeakReference<OnCommandReceivedListener> mListenerRef;

	/**
	 * Queues command for recipient. The delay is in milliseconds.
	 */
	public abstract void sendCommandDelayed(ItvScreenDevice recipient, String command, boolean waitForResponse, int delay);

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends Singleton> hashClass() {
		// Keyed under the runtime class, so each communicator has its own registry entry.
		return (Class<? extends Singleton>) getClass();
	}
}
