/*
 * Exposes one shared Cancellable whose cancel method has an empty body, so it can be returned
 * where no work was scheduled.
 */
package ai.belmetor.core.threading;

public abstract class Cancellables {
    private static final Cancellable NO_OP = Cancellables::doNothing;

    public static final Cancellable getNoOp() {
        return NO_OP;
    }

    private static final void doNothing() {
    }
}
