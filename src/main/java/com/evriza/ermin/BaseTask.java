package com.evriza.ermin;

import android.os.Handler;

/**
 * Task run once on the main thread by a Scheduler after a delay. It counts as scheduled from
 * Scheduler.schedule until it runs or is cancelled.
 */
abstract class BaseTask implements Runnable {
    private Handler handler;
    private Runnable pending;

    final boolean isScheduled() {
        return pending != null;
    }

    final void cancel() {
        if (pending != null)
            handler.removeCallbacks(pending);
        pending = null;
    }

    /** Called by Scheduler: replaces any earlier schedule of this task. */
    final void post(Handler handler, long delayMs) {
        cancel();
        this.handler = handler;
        pending = new Runnable() {
            public final void run() {
                pending = null;
                BaseTask.this.run();
            }
        };
        handler.postDelayed(pending, delayMs);
    }
}
