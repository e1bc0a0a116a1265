package com.vallenex.android.multiscreen;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;

public interface MscsCommunicator extends Communicator {

	/**
	 * Builder creates a ready to use MscsCommunicator.
	 */
	public class Builder {

		/**
		 * Each call returns a new communicator.
		 * 
		 * @param context
		 *            Android context
		 * @param certificateRes
		 *            certificate resource
		 */
		public static MscsCommunicator newInstance(final Context context, final int certificateRes) {
			return MscsUrlCommunicator.instantiate(context, certificateRes);
		}
	}
}
