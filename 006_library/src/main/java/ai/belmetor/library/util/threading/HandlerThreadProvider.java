/*
 * Runs one task on a newly started, named looper thread.
 */
package ai.belmetor.library.util.threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class HandlerThreadProvider {

    public static void run(String name, Runnable runnable) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        Looper looper = thread.getLooper();
        final Handler handler = new Handler(looper);
        handler.post(runnable);
        // quitSafely still runs the task already posted before the looper stops, so the thread
        // ends once the task finishes.
        thread.quitSafely();
    }

}
