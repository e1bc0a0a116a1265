/*
 * Groups one EdgeUrlCommunicator with two prioritized pipelines: a network pipeline sized to twice
 * the processor count and a CPU pipeline with two workers. shutdown stops the CPU pipeline with a
 * 5-second wait, then the network pipeline with a 30-second wait.
 */
package com.vallenex.android;

import android.content.Context;

import com.vallenex.android.backoffice.EdgeUrlCommunicator;
import com.vallenex.android.utils.async.Pipeline;

import java.util.concurrent.TimeUnit;

/**
 * Asynchronous processing bus: an HTTP communicator and the network and CPU pipelines.
 */
public class Bus {

    public final Pipeline cpu;
    public final Pipeline network;
    public final EdgeUrlCommunicator http;

    private static final int DEFAULT_WORKERS = 3;

    public Bus(Context context, int certRes) {

        int cpus = Runtime.getRuntime().availableProcessors();

        http = new EdgeUrlCommunicator(context, certRes);
        // For example, a 4-core device gets 8 network workers.
        network = new Pipeline("NET", new Pipeline.Options().setPrioritized(true).setWorkers(cpus * 2));
        cpu = new Pipeline("CPU", new Pipeline.Options().setPrioritized(true).setWorkers(2));
    }

    public void shutdown() {
        cpu.shutdown(5, TimeUnit.SECONDS);
        network.shutdown(30, TimeUnit.SECONDS);
    }
}
