/*
 * Builds the sdk_events request parameter for diagnostics from the event cache held by the shared
 * SdkEventsDependencies singleton. map reads the cache under a lock and keeps only events whose
 * count is above zero. It converts them with SdkEventsJsonMapper and pairs the parameter with a
 * Boolean that is true when there was nothing to read.
 */
package ai.belmetor.library.diagnostics.sdkEvents.mappers;

import ai.belmetor.library.diagnostics.mappers.DiagnosticsMapper;
import ai.belmetor.library.diagnostics.sdkEvents.cache.EventCache;
import ai.belmetor.library.diagnostics.sdkEvents.configurations.SdkEventsConfiguration;
import ai.belmetor.library.diagnostics.sdkEvents.di.SdkEventsDependencies;
import ai.belmetor.library.diagnostics.sdkEvents.models.SdkEvent;
import ai.belmetor.library.networkv2.request.RequestParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;

import org.json.JSONArray;

public final class SdkEventsMapper implements DiagnosticsMapper {
    private final EventCache getCache() {
        return SdkEventsDependencies.INSTANCE.getCache();
    }

    private final SdkEventsConfiguration getConfiguration() {
        return SdkEventsDependencies.INSTANCE.getConfigurations();
    }

    // Cached events with a positive count, or null when disabled or nothing is cached
    private final JSONArray getEventsJson() {
        List cachedEvents;
        EventCache cache = getCache();
        if (!getConfiguration().isEnabled()) {
            // With collection disabled the cache is ignored, so null comes back even if events are
            // stored.
            cache = null;
        }
        if (cache != null && (cachedEvents = cache.getEvents()) != null) {
            // An empty list counts as missing, but a non-empty list whose events all have count 0
            // still reaches toJsonArray, with an empty list, instead of returning null here.
            if (!(!cachedEvents.isEmpty())) {
                cachedEvents = null;
            }
            if (cachedEvents != null) {
                ArrayList arrayList = new ArrayList();
                Iterator it = cachedEvents.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    // Example: counts 3, 0 and 1 give a two-event array.
                    if (((SdkEvent) next).getCount() > 0) {
                        arrayList.add(next);
                    }
                }
                return SdkEventsJsonMapper.toJsonArray(arrayList);
            }
            return null;
        }
        return null;
    }

    @Override
    public Pair map() {
        Pair pair;
        // Locking on the interned literal keeps this read and conversion from overlapping any
        // other block synchronized on the same string.
        synchronized ("sdk_events") {
            JSONArray eventsJson = getEventsJson();
            // A null result still sends an empty JSONArray, and the Boolean is true only in that
            // case.
            pair = TuplesKt.to(new RequestParameter("sdk_events", eventsJson != null ? eventsJson : new JSONArray()), Boolean.valueOf(eventsJson == null));
        }
        return pair;
    }
}
