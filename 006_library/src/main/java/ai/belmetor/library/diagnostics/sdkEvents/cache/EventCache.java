/*
 * Declares an event store that can be read back with getEvents and changed by add, delete by keys,
 * clear, replace and flush.
 */
package ai.belmetor.library.diagnostics.sdkEvents.cache;

import ai.belmetor.library.diagnostics.sdkEvents.models.SdkEvent;

import java.util.Collection;
import java.util.List;

public interface EventCache {
    void addEvent(SdkEvent event);

    List getEvents();

    void deleteEvents(Collection keys);

    void clearCache();

    void replaceEvents(List events);

    void flush();
}
