/*
 * Wraps each runnable so the new thread first sets the configured Android thread priority and then
 * runs the caller's task, and passes that wrapper to NamedThreadFactory. A throwable from either
 * step is logged with the factory's identifier instead of leaving the thread.
 */
package ai.belmetor.library.util.threading;

import ai.belmetor.library.util.BelmetorSDKLogger;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;

public class PriorityThreadFactory extends NamedThreadFactory {
    private final int threadPriority;

    public PriorityThreadFactory(String identifier, int threadPriority) {
        super(identifier);

        this.threadPriority = threadPriority;
    }

    @Override
    @SuppressLint("ERADICATE_INCONSISTENT_SUBCLASS_RETURN_ANNOTATION")
    @Nullable
    public Thread newThread(Runnable runnable) {
        Runnable priorityRunnable = () -> {
            try {
                // The priority is set inside the new thread because setThreadPriority(int) applies
                // to the calling thread.
                android.os.Process.setThreadPriority(threadPriority);
                runnable.run();
            } catch (Throwable throwable) {
                BelmetorSDKLogger.e(
                        "BELMETOR-Core",
                        "Creating new thread (" + getIdentifier() + ") threw an exception: " + throwable
                );
            }
        };

        try {
            return super.newThread(priorityRunnable);
        } catch (Throwable ignored) {
            // Thread creation failure is reported as a null thread
            return null;
        }
    }
}
