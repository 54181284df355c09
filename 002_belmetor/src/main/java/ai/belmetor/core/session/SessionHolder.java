/*
 * Holds the current session context in an AtomicReference, so a value set on one thread is visible
 * to readers on other threads. The reference starts as null until setCurrent is called.
 */
package ai.belmetor.core.session;

import java.util.concurrent.atomic.AtomicReference;

public final class SessionHolder implements SessionContextProvider {
    private final AtomicReference currentRef = new AtomicReference(null);

    @Override
    public SessionContext current() {
        return (SessionContext) currentRef.get();
    }

    public final void setCurrent(SessionContext sessionContext) {
        currentRef.set(sessionContext);
    }
}
