/*
 * One battery reading on the profiler timeline, a level and a plugged flag, stored in JSON under
 * keys t, v and plugged; fromJsonArray rebuilds readings in array order, and toJsonObject writes
 * them back in the same shape.
 */
package ai.belmetor.library.sessionprofiler.model.timeline;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatteryState extends TimelinePoint {
    private float batteryLevel;
    private boolean plugged;

    public BatteryState(float level, boolean plugged) {
        this.batteryLevel = level;
        this.plugged = plugged;
    }

    private static BatteryState fromJsonObject(JSONObject jsonObject) throws JSONException {
        // All three keys are required; a missing one throws JSONException, which fromJsonArray
        // passes on, so one bad entry fails the whole array.
        BatteryState batteryState = new BatteryState((float) jsonObject.getDouble("v"), jsonObject.getBoolean("plugged"));
        batteryState.setTimestamp(jsonObject.getDouble("t"));

        return batteryState;
    }

    static Queue<TimelinePoint> fromJsonArray(JSONArray jsonArray) throws JSONException {
        Queue<TimelinePoint> batteryStatesArray = new ConcurrentLinkedQueue<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            batteryStatesArray.add(fromJsonObject(jsonArray.getJSONObject(i)));
        }

        return batteryStatesArray;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        return createJsonObject(batteryLevel)
                .put("plugged", plugged);
    }
}
