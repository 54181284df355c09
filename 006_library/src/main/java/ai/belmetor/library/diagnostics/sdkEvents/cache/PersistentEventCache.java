/*
 * Declares a second event store contract with the same members as EventCache: add, read all,
 * delete by keys, clear, replace and flush.
 */
package ai.belmetor.library.diagnostics.sdkEvents.cache;

import ai.belmetor.library.diagnostics.sdkEvents.models.SdkEvent;

import java.util.Collection;
import java.util.List;

public interface PersistentEventCache {
    void addEvent(SdkEvent event);

    List getEvents();

    void deleteEvents(Collection keys);

    void clearCache();

    void replaceEvents(List events);

    void flush();
}
