package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * A playback request. Requests started on this screen carry no command source and no command id;
 * requests received from another screen carry both, so the result can be reported back.
 */
public class MseBundle {

	public final CommonInfo playback;
	public final int position;
	public final ItvScreenDevice commandSource;
	public final Integer commandId;

	public MseBundle(CommonInfo playback, int position, ItvScreenDevice commandSource, Integer commandId) {
		this.playback = playback;
		this.position = position;
		this.commandSource = commandSource;
		this.commandId = commandId;
	}
}
