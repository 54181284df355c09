/*
 * Lifecycle callback contract for pause, start and stop, each taking a tsMicros timestamp. The
 * nested holder supplies static helpers with empty bodies that implementations can delegate to.
 */
package ai.belmetor.core.lifecycle;

public interface LifecycleListener {
    abstract class LifecycleListenerDefaults {
        public static void onPause(LifecycleListener lifecycleListener, long tsMicros) {
        }

        public static void onStart(LifecycleListener lifecycleListener, long tsMicros) {
        }

        public static void onStop(LifecycleListener lifecycleListener, long tsMicros) {
        }
    }

    void onPause(long tsMicros);

    void onStart(long tsMicros);

    void onStop(long tsMicros);
}
