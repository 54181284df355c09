/*
 * Collects five timelines of device readings, battery, connectivity, orientation, memory and
 * storage, each in its own concurrent queue fed by the add methods. trim keeps only the newest
 * points up to per-minute counts. toJson rewrites every point's timestamp from its position, then
 * serialises all five sections with version, platform and total storage. fromJson reads back that
 * shape, but totalStorage always comes from the device at construction. Both trim and toJson
 * change the stored queues and points.
 */
package ai.belmetor.library.sessionprofiler.model.timeline;

import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator;
import ai.belmetor.library.util.DeviceStateProvider;
import ai.belmetor.library.util.BelmetorSDKLogger;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.io.Serializable;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionProfilerTimeline implements Serializable {

    private static final long serialVersionUID = 1105162041950151401L;
    /**
     * Base span in milliseconds over which adjustTime spreads points; it is used only after the
     * limit constraint applier has processed it.
     */
    private static final int DURATION_TO_TRIM = 60000;
    public static final int TIME_INTERVAL_HIGH_FREQUENCY = 1000;
    public static final int TIME_INTERVAL_LOW_FREQUENCY = 2000;
    /**
     * Points kept per minute: 60 for memory and storage, 30 for the other three, which matches the
     * 1000 and 2000 ms intervals over 60000 ms.
     */
    private static final int COUNT_OF_HIGH_FREQUENCY_ELEMENTS_IN_MINUTE = 60;
    private static final int COUNT_OF_LOW_FREQUENCY_ELEMENTS_IN_MINUTE = 30;
    private static final int VERSION_NUMBER = 1;
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_VERSION = "version";
    private static final String KEY_TIMELINE = "timeline";
    private static final String KEY_BATTERY = "battery";
    private static final String KEY_MEMORY = "memory";
    private static final String KEY_STORAGE = "storage";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_CONNECTIVITY = "connectivity";

    private Queue<TimelinePoint> batteryStates = new ConcurrentLinkedQueue<>();
    private Queue<TimelinePoint> connectivityStates = new ConcurrentLinkedQueue<>();
    private Queue<TimelinePoint> orientationModes = new ConcurrentLinkedQueue<>();
    private Queue<TimelinePoint> memoryUsages = new ConcurrentLinkedQueue<>();
    private Queue<TimelinePoint> storageUsages = new ConcurrentLinkedQueue<>();
    /**
     * Set once from the device in the constructor; fromJson does not replace it.
     */
    private final long totalStorage;

    public SessionProfilerTimeline() {
        this.totalStorage = DeviceStateProvider.getTotalStorage();
    }

    /**
     * Overwrites each timestamp from position alone: index / frequency * duration gives
     * milliseconds, the long cast drops fractions, and dividing by 10, rounding and dividing by
     * 100 yields seconds with two decimals. With frequency 30 and a duration of 60000, index 1
     * gives 2000 ms, which becomes 2.0, and index 3 gives 6.0; the first point is always 0.
     */
    @VisibleForTesting
    public static void adjustTime(Collection<TimelinePoint> points, float frequency) {
        ConcurrentLinkedQueue<TimelinePoint> clonedPoints;
        // Other collections are copied, but the copy holds the same point objects, so the caller's
        // points are updated either way.
        if (points instanceof ConcurrentLinkedQueue) {
            clonedPoints = (ConcurrentLinkedQueue<TimelinePoint>) points;
        } else {
            clonedPoints = new ConcurrentLinkedQueue<>(points);
        }

        int index = 0;
        for (TimelinePoint point : clonedPoints) {
            TimelinePoint finalPoint = point;
            double timestamp = Math.round((long) (index / frequency * getDurationToTrim()) / 10.0) / 100.0;

            if (finalPoint != null) {
                finalPoint.setTimestamp(timestamp);
            }

            index++;
        }
    }

    /**
     * Polls from the head, the earliest added, until at most elementsCount remain, and returns the
     * same queue; five points with a count of 3 lose the first two, and a count of zero or less
     * empties it.
     */
    @VisibleForTesting
    static Queue<TimelinePoint> trimQueue(Queue<TimelinePoint> points, int elementsCount) {
        while (points.size() > elementsCount) {
            points.poll();
        }

        return points;
    }

    private JSONObject getTimelineJSONObject(Collection<TimelinePoint> points) throws JSONException {
        return new JSONObject()
                .put(KEY_TIMELINE, TimelinePoint.toJsonArray(points));
    }

    /**
     * Parses the five sections in a fixed order, each needing a timeline array. A missing section
     * throws JSONException, which is printed and swallowed: sections parsed before it are kept,
     * the rest stay empty, and an instance is still returned. Storage uses MemoryUsage parsing,
     * and the section-level total is not read.
     */
    public static SessionProfilerTimeline fromJson(JSONObject timeline) {
        SessionProfilerTimeline sessionProfilerTimeline = new SessionProfilerTimeline();

        try {
            sessionProfilerTimeline.batteryStates = BatteryState.fromJsonArray(timeline.getJSONObject(KEY_BATTERY).getJSONArray(KEY_TIMELINE));
            sessionProfilerTimeline.connectivityStates = ConnectivityState.fromJsonArray(timeline.getJSONObject(KEY_CONNECTIVITY).getJSONArray(KEY_TIMELINE));
            sessionProfilerTimeline.orientationModes = OrientationMode.fromJsonArray(timeline.getJSONObject(KEY_ORIENTATION).getJSONArray(KEY_TIMELINE));
            sessionProfilerTimeline.memoryUsages = MemoryUsage.fromJsonArray(timeline.getJSONObject(KEY_MEMORY).getJSONArray(KEY_TIMELINE));
            sessionProfilerTimeline.storageUsages = MemoryUsage.fromJsonArray(timeline.getJSONObject(KEY_STORAGE).getJSONArray(KEY_TIMELINE));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sessionProfilerTimeline;
    }

    /**
     * Each of these getters passes its base constant through the service locator's limit
     * constraint applier, so trim, adjustTime and toJson use whatever it returns, not the raw
     * constants.
     */
    private static int getDurationToTrim() {
        return CoreServiceLocator.getLimitConstraintApplier().applyConstraints(DURATION_TO_TRIM);
    }

    public static int getTimeIntervalHighFrequency() {
        return CoreServiceLocator.getLimitConstraintApplier().applyConstraints(TIME_INTERVAL_HIGH_FREQUENCY);
    }

    public static int getTimeIntervalLowFrequency() {
        return CoreServiceLocator.getLimitConstraintApplier().applyConstraints(TIME_INTERVAL_LOW_FREQUENCY);
    }

    static int getCountOfHighFrequencyElements() {
        return CoreServiceLocator.getLimitConstraintApplier().applyConstraints(COUNT_OF_HIGH_FREQUENCY_ELEMENTS_IN_MINUTE);
    }

    static int getCountOfLowFrequencyElements() {
        return CoreServiceLocator.getLimitConstraintApplier().applyConstraints(COUNT_OF_LOW_FREQUENCY_ELEMENTS_IN_MINUTE);
    }

    public void addBatteryState(float level, boolean isCharging) {
        batteryStates.add(new BatteryState(level, isCharging));
    }

    public void addBatteryState(@NonNull BatteryState batteryState) {
        batteryStates.add(batteryState);
    }

    public void addConnectivityState(ConnectivityState connectivityState) {
        connectivityStates.add(connectivityState);
    }

    public void addMemoryUsage(MemoryUsage memory) {
        memoryUsages.add(memory);
    }

    public void addStorageUsage(MemoryUsage storage) {
        storageUsages.add(storage);
    }

    public long getTotalStorage() {
        return this.totalStorage;
    }

    public void addScreenOrientation(OrientationMode screenOrientation) {
        orientationModes.add(screenOrientation);
    }

    /**
     * Returns the live queue, so changes made through it affect this timeline.
     */
    Queue<TimelinePoint> getBatteryStates() {
        return batteryStates;
    }

    Queue<TimelinePoint> getConnectivityStates() {
        return connectivityStates;
    }

    Queue<TimelinePoint> getOrientationModes() {
        return orientationModes;
    }

    Queue<TimelinePoint> getMemoryUsages() {
        return memoryUsages;
    }

    Queue<TimelinePoint> getStorageUsages() {
        return storageUsages;
    }

    public SessionProfilerTimeline trim() {
        return trim(1);
    }

    /**
     * Caps battery, connectivity and orientation at the low-frequency count times percentage, and
     * memory and storage at the high-frequency count times percentage, rounding each product; with
     * counts 30 and 60 and a percentage of 0.5, that keeps 15 and 30 points.
     */
    public SessionProfilerTimeline trim(float percentage) {
        try {
            trimQueue(batteryStates, Math.round(getCountOfLowFrequencyElements() * percentage));
            trimQueue(connectivityStates, Math.round(getCountOfLowFrequencyElements() * percentage));
            trimQueue(orientationModes, Math.round(getCountOfLowFrequencyElements() * percentage));
            trimQueue(memoryUsages, Math.round(getCountOfHighFrequencyElements() * percentage));
            trimQueue(storageUsages, Math.round(getCountOfHighFrequencyElements() * percentage));
        } catch (OutOfMemoryError error) {
            InstabugCore.reportError(error, "OOM while trimming session profiler timeline");
            BelmetorSDKLogger.e("BELMETOR-Core", "OOM while trimming session profiler timeline", error);
        }

        return this;
    }

    /**
     * Uses the per-minute counts as frequency, so with 30 and 60 over 60000 ms, low-frequency
     * points land 2 seconds apart and high-frequency points 1 second apart; the stored points keep
     * these new timestamps.
     */
    public JSONObject toJson() {
        adjustTime(batteryStates, getCountOfLowFrequencyElements());
        adjustTime(connectivityStates, getCountOfLowFrequencyElements());
        adjustTime(orientationModes, getCountOfLowFrequencyElements());
        adjustTime(memoryUsages, getCountOfHighFrequencyElements());
        adjustTime(storageUsages, getCountOfHighFrequencyElements());

        JSONObject jsonObject = new JSONObject();
        // On JSONException the trace is printed and the object is returned with whatever was put
        // before the failure.
        try {
            jsonObject.put(KEY_VERSION, VERSION_NUMBER)
                    .put(KEY_PLATFORM, "Android")
                    .put(KEY_BATTERY, getTimelineJSONObject(batteryStates))
                    .put(KEY_ORIENTATION, getTimelineJSONObject(orientationModes))
                    .put(KEY_BATTERY, getTimelineJSONObject(batteryStates))
                    .put(KEY_CONNECTIVITY, getTimelineJSONObject(connectivityStates))
                    .put(KEY_MEMORY, getTimelineJSONObject(memoryUsages))
                    .put(KEY_STORAGE, getTimelineJSONObject(storageUsages).put("total", getTotalStorage()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
