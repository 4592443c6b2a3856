package site.ixmetec.dvpn.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs tasks on the main thread after a delay; the token names the task in the queue.
 */
public class UiThreadExecutor {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void runTask(String token, Runnable task, long delay) {
        HANDLER.postAtTime(task, token, SystemClock.uptimeMillis() + delay);
    }
}
