/*
 * Receives configuration JSON both when it is fetched and when it is updated.
 */
package ai.belmetor.library.sessionV3.configurations;

import org.json.JSONObject;

public interface ConfigurationsListener {
    void onConfigurationsFetched(JSONObject configurations);

    void onConfigurationsUpdated(JSONObject configurations);
}
