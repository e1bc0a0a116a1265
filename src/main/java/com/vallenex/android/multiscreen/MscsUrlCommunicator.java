/*
 * Builds the URL-based service communicator and sets its timeout to 90 seconds after the base
 * constructor runs.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;

/**
 * MSCS HTTP communicator backed by the URL implementation, using a 90 second timeout.
 */
public class MscsUrlCommunicator extends AbsUrlCommunicator implements MscsCommunicator {

	@SuppressWarnings("unused")
	private static final String TAG = MscsUrlCommunicator.class.getSimpleName();

	public static MscsUrlCommunicator instantiate(Context context, int certRes) {
		return new MscsUrlCommunicator(context, certRes);
	}

	protected MscsUrlCommunicator(Context context, int certRes) {
		super(context, certRes);
		// 90 * 1000 gives 90000, matching the 90 second timeout named in the class comment.
		mTimeout = 90 * 1000;
	}


}
