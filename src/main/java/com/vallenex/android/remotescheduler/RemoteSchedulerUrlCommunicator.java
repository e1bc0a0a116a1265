/*
 * Concrete remote scheduler communicator that reuses the URL communicator base, configured with
 * the given certificate raw resource. instantiate is the only way to build one: it creates an
 * instance and registers it with ItvFusionApp, which keys singletons by hashClass.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Singleton;

public class RemoteSchedulerUrlCommunicator extends AbsUrlCommunicator implements RemoteSchedulerCommunicator {

    private static final String TAG = RemoteSchedulerUrlCommunicator.class.getSimpleName();

    // Singleton Creation
    public static RemoteSchedulerUrlCommunicator instantiate(Context context, int minervaInitCertRawResourceId) {
        // The application context is kept so the instance does not hold on to a short-lived
        // context such as an activity.
        context = context.getApplicationContext();
        RemoteSchedulerUrlCommunicator instance = new RemoteSchedulerUrlCommunicator(context, minervaInitCertRawResourceId);
        ItvFusionApp.onSingletonInstantiated(instance);
        return instance;
    }

    private RemoteSchedulerUrlCommunicator(Context c, int minervaInitCertRawResourceId) {
        super(c, minervaInitCertRawResourceId);
    }

    @Override
    public void cleanup() {
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        // Keyed by the interface, so lookups by RemoteSchedulerCommunicator find this
        // implementation.
        return RemoteSchedulerCommunicator.class;
    }
}
