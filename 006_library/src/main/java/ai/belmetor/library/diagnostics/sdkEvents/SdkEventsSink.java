/*
 * Declares the write side of SDK event storage: add or update one event, delete by keys, clear,
 * replace the whole list, and flush.
 */
package ai.belmetor.library.diagnostics.sdkEvents;

import ai.belmetor.library.diagnostics.sdkEvents.models.SdkEvent;

import java.util.Collection;
import java.util.List;

public interface SdkEventsSink {
    void addEvent(SdkEvent event);

    void updateEvent(SdkEvent event);

    void deleteEvents(Collection keys);

    void clearCache();

    void replaceEvents(List events);

    void flush();
}
