/*
 * Callback for device performance classification: a completion signal plus a JSON object of device
 * details.
 */
package ai.belmetor.library.performanceclassification;

import org.json.JSONObject;

public interface PerformanceClassificationListener {
    void onClassificationComplete();
    void onClassificationResult(JSONObject deviceDetails);
}
