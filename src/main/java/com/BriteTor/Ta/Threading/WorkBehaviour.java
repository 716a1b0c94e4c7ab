/*
 * A Runnable submitted to the shared worker pool in ExecutorServices. execute returns the task's
 * Future, or null when the pool is not initialized or rejects the task.
 */
package com.BriteTor.Ta.Threading;

import java.util.concurrent.Future;

public abstract class WorkBehaviour implements Runnable {

    public static WorkBehaviour instanceOf(final Runnable runnable) {
        return new WorkBehaviour() {
            @Override public void run() {
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
    }

    /**
     * A null runnable returns null without building a wrapper.
     */
    public static Future<?> executeSafe(final Runnable runnable) {
        return runnable != null ? ExecutorServices.execute(WorkBehaviour.instanceOf(runnable)) : null;
    }


    public final Future<?> execute() {
        return ExecutorServices.execute(this);
    }

}
