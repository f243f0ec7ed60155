package com.evriza.ermin;

import android.content.Context;
import android.os.Handler;

/**
 * Runs BaseTasks on the main thread after a delay.
 */
final class Scheduler {
    private final Handler handler;

    Scheduler(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    void schedule(BaseTask task, long delayMs) {
        task.post(handler, delayMs);
    }
}
