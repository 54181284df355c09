/*
 * One memory or storage reading on the profiler timeline: a used value and an optional total, both
 * longs. fromJsonArray parses entries in array order, and toJsonObject writes t, v and, only when
 * it is positive, total.
 */
package ai.belmetor.library.sessionprofiler.model.timeline;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemoryUsage extends TimelinePoint {
    private long memoryValue;
    /**
     * Zero until set; toJsonObject treats zero or below as absent.
     */
    private long totalMemory;

    public MemoryUsage(long memoryValue) {
        this.memoryValue = memoryValue;
    }

    public MemoryUsage(long memoryValue, long totalMemory) {
        this.memoryValue = memoryValue;
        this.totalMemory = totalMemory;
    }

    private static MemoryUsage fromJsonObject(JSONObject jsonObject) throws JSONException {
        MemoryUsage memoryUsage = new MemoryUsage(jsonObject.getLong("v"));

        // Read only when present, so entries written without total come back with zero, which
        // matches the output rule.
        if (jsonObject.has("total")) {
            memoryUsage.setTotalMemory(jsonObject.getLong("total"));
        }

        // Both v and t are required; a missing key throws JSONException.
        memoryUsage.setTimestamp(jsonObject.getDouble("t"));
        return memoryUsage;
    }

    static Queue<TimelinePoint> fromJsonArray(JSONArray jsonArray) throws JSONException {
        Queue<TimelinePoint> memoryUsages = new ConcurrentLinkedQueue<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            memoryUsages.add(fromJsonObject(jsonArray.getJSONObject(i)));
        }

        return memoryUsages;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = createJsonObject(memoryValue);

        if (totalMemory > 0) {
            jsonObject.put("total", totalMemory);
        }

        return jsonObject;
    }
}
