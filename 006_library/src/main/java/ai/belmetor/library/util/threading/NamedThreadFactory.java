/*
 * Names each thread identifier-N, with N counting from 1 in creation order. The atomic counter
 * keeps numbers distinct when threads are made concurrently. As with any plain Thread, priority
 * and daemon status come from the creating thread.
 */
package ai.belmetor.library.util.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Names its threads after an identifier. */
public class NamedThreadFactory implements ThreadFactory {
    private final String identifier;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, identifier + "-" + count.incrementAndGet());
    }
}
