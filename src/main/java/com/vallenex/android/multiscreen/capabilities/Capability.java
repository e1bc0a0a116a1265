package com.vallenex.android.multiscreen.capabilities;

import com.vallenex.android.multiscreen.ItvScreenDevice.ItvScreenCapability;

/**
 * One capability of a screen device. name() returns the enum, which ItvScreenDevice compares
 * with equals.
 */
public class Capability {

	private final ItvScreenCapability mName;

	public Capability(ItvScreenCapability name) {
		mName = name;
	}

	public ItvScreenCapability name() {
		return mName;
	}

	@Override
	public String toString() {
		return mName.name();
	}
}
