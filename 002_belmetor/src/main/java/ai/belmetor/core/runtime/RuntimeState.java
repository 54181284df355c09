/*
 * Lists six runtime states, declared in order from NOT_BUILT through RUNNING and STOPPING to
 * DISABLED.
 */
package ai.belmetor.core.runtime;

public enum RuntimeState {
    NOT_BUILT,
    PRE_INIT,
    STARTING,
    RUNNING,
    STOPPING,
    DISABLED
}
