/*
 * One screen orientation reading on the profiler timeline, held as a string, with factories for
 * the landscape and portrait values. fromJsonArray parses entries in array order, and toJsonObject
 * writes just t and v.
 */
package ai.belmetor.library.sessionprofiler.model.timeline;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrientationMode extends TimelinePoint {
    private String orientation;

    public OrientationMode(String orientation) {
        this.orientation = orientation;
    }

    static Queue<TimelinePoint> fromJsonArray(JSONArray jsonArray) throws JSONException {
        Queue<TimelinePoint> orientationModesArray = new ConcurrentLinkedQueue<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            orientationModesArray.add(fromJsonObject(jsonArray.getJSONObject(i)));
        }

        return orientationModesArray;
    }

    private static OrientationMode fromJsonObject(JSONObject jsonObject) throws JSONException {
        // Any string in v is accepted, not only the two factory values; both v and t are required.
        OrientationMode orientationMode = new OrientationMode(jsonObject.getString("v"));
        orientationMode.setTimestamp(jsonObject.getDouble("t"));

        return orientationMode;
    }

    public static OrientationMode createLandscape() {
        return new OrientationMode("landscape");
    }

    public static OrientationMode createPortrait() {
        return new OrientationMode("portrait");
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        // The orientation string becomes v, with no extra keys.
        return createJsonObject(orientation);
    }
}
