/*
 * Holds a backend value and an SDK value for a percentage-based feature and decides whether the
 * feature is on. Both values round-trip through JSON under the keys be_value and sdk_value.
 */
package ai.belmetor.library.percentagefeatures;

import androidx.annotation.VisibleForTesting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @noinspection unused
 */
public class PercentageFeature {

    @VisibleForTesting
    static final String BE_VALUE = "be_value";
    @VisibleForTesting
    static final String SDK_VALUE = "sdk_value";
    private double beValue = 0;
    private double sdkValue = 0;

    public double getBeValue() {
        return beValue;
    }

    public void setBeValue(double beValue) {
        this.beValue = beValue;
    }

    public double getSdkValue() {
        return sdkValue;
    }

    public void setSdkValue(double sdkValue) {
        this.sdkValue = sdkValue;
    }

    /**
     * For example, be 0.3 with sdk 0.25 is enabled, and sdk 0.4 is disabled. Be 0 is always
     * disabled.
     */
    public boolean isEnabled() {
        return beValue != 0 && sdkValue <= beValue;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(BE_VALUE, beValue);
            jsonObject.put(SDK_VALUE, sdkValue);
        } catch (JSONException e) {
            // A put failure yields an empty string instead of JSON.
            return "";
        }

        return jsonObject.toString();

    }

    /**
     * Null or malformed JSON resets both values to 0. Missing keys also default to 0, which leaves
     * the feature disabled.
     */
    public void fromJson(String json) {
        if (json != null) {

            try {
                JSONObject jsonObject = new JSONObject(json);

                setBeValue(jsonObject.optDouble(BE_VALUE, 0.0));
                setSdkValue(jsonObject.optDouble(SDK_VALUE, 0.0));

            } catch (JSONException ignore) {
                setBeValue(0.0);
                setSdkValue(0.0);
            }
        } else {
            setBeValue(0.0);
            setSdkValue(0.0);
        }
    }
}
