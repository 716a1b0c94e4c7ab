/*
 * A Runnable run on the main thread through the shared Handler in ExecutorServices. dispatch()
 * runs the code inline when called on the main looper and posts it otherwise. cancel and
 * removePrevious both remove pending posts of this same instance.
 */
package com.BriteTor.Ta.Threading;

import android.os.Looper;

public abstract class UiBehaviour implements Runnable {

    public static UiBehaviour instanceOf(final Runnable runnable) {
        return new UiBehaviour() {
            @Override public void run() {
                if (null != runnable) {
                    runnable.run();
                }
            }
        };
    }


    public UiBehaviour removePrevious() {
        ExecutorServices.cancelUiBehaviour(this);
        return this;
    }


    public UiBehaviour dispatch() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.run();
        }
        else {
            ExecutorServices.dispatchUiBehaviour(this, 0L);
        }
        return this;
    }

    /**
     * Always posts, even with 0, so the code runs after the main thread's current work and never
     * inline.
     */
    public UiBehaviour dispatch(final int milliseconds) {
        ExecutorServices.dispatchUiBehaviour(this, milliseconds);
        return this;
    }

    public UiBehaviour cancel() {
        ExecutorServices.cancelUiBehaviour(this);
        return this;
    }

}
