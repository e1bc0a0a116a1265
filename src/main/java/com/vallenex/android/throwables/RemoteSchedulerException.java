package com.vallenex.android.throwables;

import com.vallenex.android.remotescheduler.RemoteScheduler;

/**
 * Failure of a Remote Scheduler call. The code is the HTTP status, 413 when logging in again
 * failed, or 1000 for a scheduling conflict.
 */
public class RemoteSchedulerException extends Exception {

    /**
     * The Remote Scheduler operation that failed.
     */
    public enum Service {
        CREATE_SCHEDULE,
        REMOVE_SCHEDULE
    }

    private final Service service;

    public RemoteSchedulerException(Service service, int code) {
        this(service, code, null);
    }

    public RemoteSchedulerException(Service service, int code, RemoteScheduler.Conflict conflict) {
        super(service + " failed with code " + code + (conflict != null ? " (" + conflict + ")" : ""));
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
