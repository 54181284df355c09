/*
 * Holds one contexts value that can be read, replaced or cleared, and clearing may throw
 * IOException.
 */
package ai.belmetor.core.contexts;

import java.io.IOException;

public interface ContextStore {
    Contexts get();

    void set(Contexts contexts);

    void clear() throws IOException;
}
