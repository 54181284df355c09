/*
 * Closes a Closeable. Null is ignored, and any Throwable from close is logged, not rethrown.
 */
package ai.belmetor.library.util;

import java.io.Closeable;

public abstract class IoUtils {

    public static void closeSilently(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Throwable e) {
            BelmetorSDKLogger.e("BELMETOR-Core", "Failed to close " + closeable.getClass().getSimpleName(), e);
        }
    }
}
