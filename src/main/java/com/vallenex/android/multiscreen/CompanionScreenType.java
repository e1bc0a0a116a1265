package com.vallenex.android.multiscreen;

/**
 * Where playback started from the UI goes: this screen, a selected companion device, or nowhere.
 */
public enum CompanionScreenType {
	LOCAL, COMPANION, UNAVAILABLE
}
