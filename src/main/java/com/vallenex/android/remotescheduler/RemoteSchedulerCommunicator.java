/*
 * Declares the communicator type for the remote scheduler; its Builder hands back a
 * RemoteSchedulerUrlCommunicator built from a context and certificate resource.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

public interface RemoteSchedulerCommunicator extends Communicator, Singleton {

    static final String TAG = RemoteSchedulerCommunicator.class.getSimpleName();

    class Builder {
        /**
         * Each call creates and registers a new instance.
         */
        public static RemoteSchedulerCommunicator initialize(Context context, int certificateRawResourceId) {
            return RemoteSchedulerUrlCommunicator.instantiate(context, certificateRawResourceId);
        }
    }
}
