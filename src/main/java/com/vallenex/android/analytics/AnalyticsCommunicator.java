package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

public interface AnalyticsCommunicator extends Communicator, Singleton {

	public static final String TAG = AnalyticsCommunicator.class.getSimpleName();

	/**
	 * Builder pre-creates a ready to use AnalyticsCommunicator class instance.
	 */
	public class Builder {

		/**
		 * Creates a ready to use AnalyticsCommunicator.
		 * 
		 * @param context
		 *            Android context
		 * @param certificateRes
		 *            certificate resource
		 */
		public static void initialize(final Context context, final int certificateRes) {

			// Passes the application context, not the caller's, so the instance keeps no reference
			// to a short-lived activity or service.
			AnalyticsUrlCommunicator.instantiate(context.getApplicationContext(), certificateRes);
		}
	}

}
