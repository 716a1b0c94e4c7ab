/*
 * Holds one process-wide cached worker thread pool and one main-looper Handler, which
 * WorkBehaviour, TimerBehaviour and UiBehaviour use to run code off and on the UI thread.
 * initialize must run before anything is scheduled. Before that call, and after terminate, execute
 * returns null and UI dispatch or cancel does nothing. terminate clears the handler first, then
 * shuts the pool down.
 */
package com.BriteTor.Ta.Threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class ExecutorServices {

    private static final ExecutorServices instance = new ExecutorServices();

    private ExecutorService workExecutorService = null;
    private Handler uiBehaviourHandler = null;


    /**
     * Both fields must be set. Clearing either one disables every scheduling method.
     */
    public static boolean isReady() {
        return (instance.workExecutorService != null) && (instance.uiBehaviourHandler != null);
    }


    /**
     * Each call builds a new handler and a new pool and overwrites both fields.
     */
    public static void initialize() {
        instance.uiBehaviourHandler = new Handler(Looper.getMainLooper());
        instance.workExecutorService = Executors.newCachedThreadPool();
    }

    public static void terminate() {
        // The handler is cleared before the pool shuts down so that isReady turns false at once,
        // and no new work or UI posts are accepted while the pool drains.
        instance.uiBehaviourHandler = null;

        try {
            if (instance.workExecutorService != null) {
                instance.workExecutorService.shutdown();
                // Running tasks get up to one second to finish. After that, shutdownNow interrupts
                // them.
                if (!instance.workExecutorService.awaitTermination(1, TimeUnit.SECONDS)) {
                    instance.workExecutorService.shutdownNow();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The field is cleared in finally, so it ends up null even if awaitTermination is
            // interrupted.
            instance.workExecutorService = null;
        }
    }


    static Future<?> execute(final WorkBehaviour behaviour) {
        if (isReady() == false) {
            return null;
        }

        if (null == behaviour) {
            return null;
        }

        synchronized (instance) {
            // The pool is read into a local and checked again because it can be cleared after
            // isReady passed. A pool that is already shut down rejects submit, and that maps to
            // null.
            final ExecutorService executor = instance.workExecutorService;
            if (null == executor) {
                return null;
            }
            try {
                return executor.submit(behaviour);
            }
            catch (RejectedExecutionException e) {
                return null;
            }
        }
    }

    static void dispatchUiBehaviour(final UiBehaviour behaviour, final long delay) {
        if (isReady() == false) {
            return;
        }

        final Handler handler = instance.uiBehaviourHandler;
        if (null == handler) {
            return;
        }

        // A delay of zero or less posts without delay, to run after work already queued on the
        // main thread.
        if (delay > 0) {
            handler.postDelayed(behaviour, delay);
        }
        else {
            handler.post(behaviour);
        }
    }

    static void cancelUiBehaviour(final UiBehaviour behaviour) {
        if (isReady() == false) {
            return;
        }

        final Handler handler = instance.uiBehaviourHandler;
        if (null == handler) {
            return;
        }

        handler.removeCallbacks(behaviour);
    }

}
