package com.vallenex.android.utils.async;

import com.vallenex.android.utils.ItvLog;

import java.util.concurrent.Callable;

/**
 * A promise using the {@link Pipeline} class. Will only allow one underlying request
 * and flexibly cancel its task based on requested priorities.
 *
 * @see Pipeline
 *
 */
public class PipelinePromise<T> extends Promise<T> {
    private static final String TAG = "PipelinePromise";
    /** when a task is running, reference is stored here to request cancellation */
    protected Pipeline.Task task = null;
    private Pipeline pipeline;

    public PipelinePromise(
            Pipeline pipeline,
            Callable<Promise<T>> producer)
    {
        super(producer);
        this.pipeline = pipeline;
    }

    /**
     * Runs under the promise lock, so status, task and maxPriority change together. A lower
     * Priority ordinal means more urgent.
     */
    @Override
    protected synchronized void request(Pipeline.Priority urgency) {

        // upgrade priority of the promise if necessary
        if (urgency.compareTo(maxPriority) < 0) {
            maxPriority = urgency;
            internalCallback.poke(urgency);
        }

        // if we are neither running nor fulfilled, then submit
        if ( (status != Status.RUNNING) && (finishDetail != FinishDetail.FULFILLED) ) {
            // Failed or cancelled promises are submitted again. Only a running or fulfilled
            // promise is not.
            status = Status.RUNNING;
            doRequest(urgency);
        } else if ( status == Status.RUNNING &&
                    urgency.compareTo(task.getPriority()) < 0)
        {
            // running already, but priority has been raised, try to cancel and resubmit
            ItvLog.d(TAG, "Trying to cancel task");
            // Does not interrupt the task. A new task is queued only when cancellation succeeded,
            // and the cancelled task has dropped its callback so it cannot report.
            boolean postNewTask = task.cancel(false);
            if ( postNewTask ) {
                ItvLog.i(TAG, "Task cancelled!");
                doRequest(urgency);
            }
        }
    }

    @Override
    protected void doRequest(Pipeline.Priority urgency) {
        task = new Pipeline.Task(
                upcast(producer),
                internalCallback,
                urgency);
        pipeline.submit(task);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void forgetResult(Amnesia mode) {
        if ( status != Status.RUNNING &&
                ( (mode == Amnesia.FULL) ||
                        (mode == Amnesia.FAILURES_ONLY) && !isFullfilled()
                ) ) {
            // Nothing is running, so the stale task reference goes with the result.
            task = null;
        }
        super.forgetResult(mode);
    }

    @Override
    protected void doCancel() {
        Pipeline.Task t = null;

        // The task is read under the promise lock but cancelled outside it, so the promise monitor
        // is not held while the task's lock is taken.
        synchronized ( this ) {
            if ( finishDetail == FinishDetail.CANCELLED )
                t = task;
        }
        if ( t != null )
            t.cancel(true);
    }
}
