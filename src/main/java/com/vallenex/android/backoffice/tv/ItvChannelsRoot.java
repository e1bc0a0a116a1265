/*
 * Acts as the searchable root for live channels, with type LIVE_CHANNEL and "CHANNELS_ROOT" as
 * both its title and URI.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.constants.ItvObjectType;

public class ItvChannelsRoot extends ItvRootObject {
	public ItvChannelsRoot() {
		super(ItvObjectType.LIVE_CHANNEL);
		setTitle("CHANNELS_ROOT");
		setUri(getTitle());
	}

	@Override
	public boolean isSearchable() {
		return true;
	}
}
