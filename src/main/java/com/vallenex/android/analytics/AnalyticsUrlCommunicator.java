/*
 * Supplies the HTTP communicator used for analytics requests, built on AbsUrlCommunicator and
 * keyed as the AnalyticsCommunicator singleton.
 */
package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Singleton;

public class AnalyticsUrlCommunicator extends AbsUrlCommunicator implements
        AnalyticsCommunicator {
    private static final String TAG = AnalyticsUrlCommunicator.class
            .getSimpleName();

    /**
     * Creates an instance and registers it with the app as a singleton; the package constructor,
     * which AnalyticsManager calls, skips that registration.
     */
    public static AnalyticsUrlCommunicator instantiate(Context context,
            int securityProfile) {
        AnalyticsUrlCommunicator result = new AnalyticsUrlCommunicator(context,
                securityProfile);
        ItvFusionApp.onSingletonInstantiated(result);
        return result;
    }

    AnalyticsUrlCommunicator(Context applicationContext, int securityProfile) {
        super(applicationContext, securityProfile);
    }

    /**
     * Returns the interface class, so lookups by AnalyticsCommunicator find this instance.
     */
    @Override
    public Class< ? extends Singleton> hashClass() {
        return AnalyticsCommunicator.class;
    }

    @Override
    public void cleanup() {

    }
}
