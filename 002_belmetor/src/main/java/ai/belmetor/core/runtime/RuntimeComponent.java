/*
 * Runtime component contract that merges lifecycle callbacks, flushing and starting, and gives
 * every method except attach a default body. The defaults do nothing, except isReady, which
 * reports false. The lifecycle defaults pass through the nested static helpers to the lifecycle
 * listener's empty helpers, so an implementation only has to supply attach.
 */
package ai.belmetor.core.runtime;

import ai.belmetor.core.datahub.Flushable;
import ai.belmetor.core.lifecycle.LifecycleListener;

public interface RuntimeComponent extends ai.belmetor.core.lifecycle.LifecycleListener, Flushable, ai.belmetor.core.platform.Startable {
    abstract class RuntimeComponentDefaults {
        /**
         * Backs the default isReady, so a component that does not override isReady is never
         * reported as ready.
         */
        public static boolean isAvailable(RuntimeComponent runtimeComponent) {
            return false;
        }

        public static void onInit(RuntimeComponent runtimeComponent) {
        }

        /**
         * Each lifecycle helper forwards the same timestamp to the matching lifecycle listener
         * helper. Both levels have empty bodies, so overriding the interface method is the only
         * way to react to lifecycle events.
         */
        public static void onPause(RuntimeComponent runtimeComponent, long tsMicros) {
            LifecycleListener.LifecycleListenerDefaults.onPause(runtimeComponent, tsMicros);
        }

        public static void onStart(RuntimeComponent runtimeComponent, long tsMicros) {
            LifecycleListener.LifecycleListenerDefaults.onStart(runtimeComponent, tsMicros);
        }

        public static void onStop(RuntimeComponent runtimeComponent, long tsMicros) {
            LifecycleListener.LifecycleListenerDefaults.onStop(runtimeComponent, tsMicros);
        }
    }

    void attach(RuntimeComponent runtimeComponent);

    default boolean isReady() {
        return RuntimeComponentDefaults.isAvailable(this);
    }

    default void onInit() {
        RuntimeComponentDefaults.onInit(this);
    }

    default void stopConductor() {
    }

    @Override // ai.belmetor.core.platform.Startable
    default void start() {
    }

    @Override // ai.belmetor.core.datahub.Flushable
    default void flush() {
    }

    @Override
    default void onPause(long tsMicros) {
        RuntimeComponentDefaults.onPause(this, tsMicros);
    }

    @Override
    default void onStart(long tsMicros) {
        RuntimeComponentDefaults.onStart(this, tsMicros);
    }

    @Override
    default void onStop(long tsMicros) {
        RuntimeComponentDefaults.onStop(this, tsMicros);
    }
}
