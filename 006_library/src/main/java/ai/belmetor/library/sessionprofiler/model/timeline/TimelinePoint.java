/*
 * Base for timeline readings: holds a timestamp and writes it with a subclass value as keys t and
 * v, while each subclass adds its own keys in toJsonObject; toJsonArray serialises a collection of
 * points in iteration order.
 */
package ai.belmetor.library.sessionprofiler.model.timeline;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TimelinePoint implements Serializable {
    /**
     * Stays 0.0 until setTimestamp is called.
     */
    private double timestamp;

    public static JSONArray toJsonArray(Collection points) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        ConcurrentLinkedQueue<TimelinePoint> clonedPoints;
        // A concurrent queue is iterated as is, and other collections are copied first; null
        // points are skipped.
        if (points instanceof ConcurrentLinkedQueue) {
            clonedPoints = (ConcurrentLinkedQueue<TimelinePoint>) points;
        } else {
            clonedPoints = new ConcurrentLinkedQueue<>(points);
        }

        for (TimelinePoint point : clonedPoints) {
            if (point != null) {
                jsonArray.put(point.toJsonObject());
            }
        }

        return jsonArray;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    JSONObject createJsonObject(Object value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("t", timestamp);
        jsonObject.put("v", value);

        return jsonObject;
    }

    abstract JSONObject toJsonObject() throws JSONException;
}
