/*
 * Describes an Android phone for the multiscreen list: a fixed screen type, the PUSH and PULL
 * capabilities, and the drawables for list rows, the highlighted companion row and the action bar,
 * with pull and push icons shared with the other device classes.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;

/**
 * An Android phone. It can receive pushed content and hand over what it plays.
 */
public class ItvAndroidPhoneDevice extends ItvScreenDevice {

	/**
	 * Built once when the class loads; every phone device returns this same array from
	 * getCapabilities.
	 */
	private static final Capability[] CAPABILITIES = {
			new Capability(ItvScreenCapability.PUSH),
			new Capability(ItvScreenCapability.PULL) };

	@Override
	public ItvScreenType getType() {
		return ItvScreenType.ANDROID_PHONE;
	}

	@Override
	public Capability[] getCapabilities() {
		return CAPABILITIES;
	}

	@Override
	public int getIconRes() {
		return R.drawable.mse_phone;
	}

	@Override
	public int getHighlightedIconRes() {
		return R.drawable.mse_phone_highlighted;
	}

	@Override
	public int getActionBarIconRes() {
		return R.drawable.mse_phone_actionbar;
	}

	@Override
	public int getPullIconRes() {
		return R.drawable.mse_pull;
	}

	@Override
	public int getPushIconRes() {
		return R.drawable.mse_push;
	}
}
