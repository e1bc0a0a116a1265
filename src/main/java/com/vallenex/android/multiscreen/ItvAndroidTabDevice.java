/*
 * Describes an Android tablet for the multiscreen list: a fixed screen type, the PUSH and PULL
 * capabilities, and the drawables for list rows, the highlighted companion row and the action bar,
 * with pull and push icons shared with the other device classes.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;

/**
 * An Android tablet. It can receive pushed content and hand over what it plays.
 */
public class ItvAndroidTabDevice extends ItvScreenDevice {

	/**
	 * Built once when the class loads; every tablet device returns this same array from
	 * getCapabilities.
	 */
	private static final Capability[] CAPABILITIES = {
			new Capability(ItvScreenCapability.PUSH),
			new Capability(ItvScreenCapability.PULL) };

	@Override
	public ItvScreenType getType() {
		return ItvScreenType.ANDROID_TABLET;
	}

	@Override
	public Capability[] getCapabilities() {
		return CAPABILITIES;
	}

	@Override
	public int getIconRes() {
		return R.drawable.mse_tablet;
	}

	@Override
	public int getHighlightedIconRes() {
		return R.drawable.mse_tablet_highlighted;
	}

	@Override
	public int getActionBarIconRes() {
		return R.drawable.mse_tablet_actionbar;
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
