/*
 * Runs tick() again and again on a pooled worker thread, sleeping for the period between calls,
 * until stop is called. Each start raises a generation counter, and the loop keeps running only
 * while its own generation is current. A loop left over from an earlier start therefore exits once
 * a newer start begins. Pausing skips ticks while the loop keeps sleeping, so resume takes effect
 * within one period.
 */
package com.BriteTor.Ta.Threading;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TimerBehaviour {

    private final long period;
    private final AtomicBoolean
            isRunning = new AtomicBoolean(false),
            isPaused = new AtomicBoolean(false)
            ;
    /**
     * Identifies the latest start call. A loop exits when this value no longer matches the one it
     * captured.
     */
    private final AtomicInteger generation = new AtomicInteger(0);


    protected TimerBehaviour(final long interval) {
        this.period = interval;
    }


    /**
     * An interrupt ends the sleep early. The exception is printed and the loop goes back to its
     * checks.
     */
    private static void sleepFor(final long interval) {
        try {
            Thread.sleep(interval);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static TimerBehaviour instanceOf(final long interval, final Runnable tickBehaviour) {
        return new TimerBehaviour(interval) {
            @Override public void tick() {
                if (null != tickBehaviour) {
                    tickBehaviour.run();
                }
            }
        };
    }


    public final boolean isRunning() {
        return this.isRunning.get();
    }

    public final boolean isPaused() {
        return this.isPaused.get();
    }


    public final TimerBehaviour pause() {
        this.isPaused.set(true);
        return this;
    }

    public final TimerBehaviour resume() {
        this.isPaused.set(false);
        return this;
    }

    public final TimerBehaviour start() {
        this.isRunning.set(true);
        final int myGeneration = this.generation.incrementAndGet();

        WorkBehaviour
            .instanceOf(() -> {
                // Example: start (generation 1), stop, then start again (generation 2) before the
                // first loop wakes. The first loop sees generation 2 and exits without clearing
                // isRunning, so the flag stays true for the new loop.
                while (this.isRunning() && this.generation.get() == myGeneration) {
                    if (this.isPaused() == false){
                        this.tick();
                    }

                    // The loop sleeps even while paused, and the sleep follows tick. The time
                    // between ticks is therefore the period plus the time tick takes.
                    TimerBehaviour.sleepFor(TimerBehaviour.this.period);
                }
                if (this.generation.get() == myGeneration) {
                    TimerBehaviour.this.isRunning.set(false);
                }
            })
            .execute()
            ;
        return this;
    }

    /**
     * Only the flag is cleared. The loop notices after its current sleep, up to one period later,
     * and no further tick runs.
     */
    public final TimerBehaviour stop() {
        this.isRunning.set(false);
        return this;
    }


    protected abstract void tick();

}
