/*
 * One connectivity reading on the profiler timeline: a string value and an optional name, built
 * with the no-argument constructor and setters. fromJsonArray turns each JSON entry into a reading
 * in array order, and toJsonObject writes t, v and, when set, name.
 */
package ai.belmetor.library.sessionprofiler.model.timeline;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectivityState extends TimelinePoint {
    private String value;
    private String name;

    private static ConnectivityState fromJsonObject(JSONObject jsonObject) throws JSONException {
        ConnectivityState connectivityState = new ConnectivityState();
        connectivityState.setTimestamp(jsonObject.getDouble("t"));
        // Both t and v are required and throw JSONException when absent.
        connectivityState.setValue(jsonObject.getString("v"));

        // Name is optional on input; entries without it keep a null name, which toJsonObject then
        // leaves out.
        if (jsonObject.has("name")) {
            connectivityState.setName(jsonObject.getString("name"));
        }

        return connectivityState;
    }

    static Queue<TimelinePoint> fromJsonArray(JSONArray jsonArray) throws JSONException {
        Queue<TimelinePoint> connectivityStates = new ConcurrentLinkedQueue<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            connectivityStates.add(fromJsonObject(jsonArray.getJSONObject(i)));
        }

        return connectivityStates;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = createJsonObject(value);

        if (name != null) {
            jsonObject.put("name", name);
        }

        return jsonObject;
    }
}
