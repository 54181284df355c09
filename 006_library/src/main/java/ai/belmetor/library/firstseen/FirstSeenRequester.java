/*
 * Sends a GET to the first_seen endpoint with the current app version as a header and turns the
 * network response into JSON for the caller's callback. An unreadable version fails before any
 * request is sent. HTTP 200 bodies are parsed, while other codes, parse errors and transport
 * errors reach onFailed.
 */
package ai.belmetor.library.firstseen;

import ai.belmetor.library.networkv2.NetworkManager;
import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.networkv2.request.RequestParameter;
import ai.belmetor.library.util.DeviceStateProvider;
import ai.belmetor.library.util.BelmetorSDKLogger;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstSeenRequester {
    private static FirstSeenRequester instance;
    private final NetworkManager networkManager = new NetworkManager();

    /**
     * Creates the requester lazily and returns the same instance afterwards.
     */
    public static FirstSeenRequester getInstance() {
        if (instance == null) {
            instance = new FirstSeenRequester();
        }
        return instance;
    }

    private FirstSeenRequester() {
    }

    private boolean isInvalidVersion(String version) {
        // A version string containing "null (0)" is treated as one that could not be read.
        return version.contains("null (0)");
    }

    public void requestFirstSeen(Context appContext, final Request.Callbacks<JSONObject, Throwable> callback) {
        // With no context or no callback nothing is sent and no callback runs.
        if (appContext == null || callback == null) {
            return;
        }
        BelmetorSDKLogger.d("BELMETOR-Core", "fetch first_seen");
        Request.Builder method = new Request.Builder().endpoint("/first_seen").method("GET");
        String appVersion = DeviceStateProvider.getAppVersion(appContext);
        if (isInvalidVersion(appVersion)) {
            // Fails before any network call, so the caller's onFailed runs on the calling thread.
            callback.onFailed(new IllegalArgumentException("Failed to retrieve app version"));
            return;
        }
        method.addHeader(new RequestParameter("app-version", appVersion));
        final Request build = method.build();
        BelmetorSDKLogger.d("BELMETOR-Core", "First seen request started: " + build);
        this.networkManager.doRequest("CORE", 1, build, new Request.Callbacks<RequestResponse, Throwable>() {
            @Override
            public void onSucceeded(RequestResponse response) {
                if (response == null) {
                    // A null response ends here without calling either callback method.
                    return;
                }
                BelmetorSDKLogger.d("BELMETOR-Core", "getCurrentAppVersionFirstSeen Succeeded, Response code: " + response.getResponseCode());
                BelmetorSDKLogger.v("BELMETOR-Core", "Response: " + response);
                if (response.getResponseCode() == 200) {
                    try {
                        // A null body yields an empty JSONObject, which FirstSeenManager treats as
                        // a response without a first_seen key.
                        if (response.getResponseBody() != null) {
                            callback.onSucceeded(new JSONObject((String) response.getResponseBody()));
                        } else {
                            callback.onSucceeded(new JSONObject());
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is logged and passed on to onFailed as the JSONException
                        // itself.
                        BelmetorSDKLogger.e("BELMETOR-Core", "getCurrentAppVersionFirstSeen got JSONException: " + e.getMessage(), e);
                        callback.onFailed(e);
                    }
                } else {
                    // Example: a 404 response reaches onFailed with a Throwable whose message ends
                    // in 404.
                    Request.Callbacks<JSONObject, Throwable> callbacks = callback;
                    Throwable th = new Throwable("getCurrentAppVersionFirstSeen got error with response code:" + response.getResponseCode());
                    callbacks.onFailed(th);
                }
            }

            @Override
            public void onFailed(Throwable error) {
                BelmetorSDKLogger.e("BELMETOR-Core", "getCurrentAppVersionFirstSeen got error: " + error.getMessage(), error);
                // Transport errors are passed through unchanged.
                callback.onFailed(error);
            }
        });
    }
}
