/*
 * Fetches the server's first_seen value for the current app version and stores it in
 * SettingsManager. fetchFirstSeen takes the application context and calls performFetch.
 * performFetch checks shouldFetch, raises an in-flight flag and hands a callback to
 * FirstSeenRequester, and every callback branch lowers the flag again. A stored last app version
 * matching the current one suppresses later unforced fetches until the version changes.
 */
package ai.belmetor.library.firstseen;

import ai.belmetor.library.Belmetor;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.settings.SettingsManager;
import ai.belmetor.library.util.DeviceStateProvider;
import ai.belmetor.library.util.BelmetorSDKLogger;

import android.content.Context;

import org.json.JSONObject;

public class FirstSeenManager {
    private static FirstSeenManager instance;
    /**
     * True while a request is outstanding, so shouldFetch can refuse a second unforced request.
     */
    boolean isFetchingFirstSeen;

    public static synchronized FirstSeenManager getInstance() {
        FirstSeenManager firstSeenManager;
        synchronized (FirstSeenManager.class) {
            if (instance == null) {
                instance = new FirstSeenManager();
            }
            firstSeenManager = instance;
        }
        return firstSeenManager;
    }

    public void fetchFirstSeen(boolean forceFetch) {
        try {
            Context applicationContext = Belmetor.getApplicationContext();
            if (applicationContext != null) {
                performFetch(applicationContext, forceFetch);
            }
        } catch (Exception e) {
            BelmetorSDKLogger.e("BELMETOR-Core", "json exception while fetching first_seen request" + e.getMessage());
        }
    }

    public synchronized void performFetch(final Context context, boolean forceFetch) {
        if (shouldFetch(context, forceFetch)) {
            // Set before the request because the requester may call back at once, for example with
            // onFailed for an unreadable app version.
            this.isFetchingFirstSeen = true;
            FirstSeenRequester.getInstance().requestFirstSeen(context, new Request.Callbacks<JSONObject, Throwable>() {
                @Override
                public void onSucceeded(JSONObject twentyFourHourBasedTime) {
                    if (twentyFourHourBasedTime == null) {
                        FirstSeenManager.this.isFetchingFirstSeen = false;
                        BelmetorSDKLogger.e("BELMETOR-Core", "first_seen response is null");
                    } else if (twentyFourHourBasedTime.has("first_seen")) {
                        FirstSeenManager.this.isFetchingFirstSeen = false;
                        try {
                            long j = twentyFourHourBasedTime.getLong("first_seen");
                            // A value of -1 stores nothing, so the last app version is not updated
                            // to the current one.
                            if (j != -1) {
                                SettingsManager.getInstance().setFirstSeen(j);
                                // Recording the current version makes later unforced shouldFetch
                                // calls return false for it.
                                SettingsManager.getInstance().setLastAppVersion(DeviceStateProvider.getAppVersion(context));
                            }
                        } catch (Exception e) {
                            BelmetorSDKLogger.e("BELMETOR-Core", "Something went wrong while parsing first_seen response");
                        }
                    } else {
                        FirstSeenManager.this.isFetchingFirstSeen = false;
                        BelmetorSDKLogger.v("BELMETOR-Core", "first_seen response doesn't has a key first_seen");
                    }
                }

                @Override
                public void onFailed(Throwable t) {
                    FirstSeenManager.this.isFetchingFirstSeen = false;
                    BelmetorSDKLogger.w("BELMETOR-Core", "Fetching first seen response ");
                }
            });
        }
    }

    public boolean shouldFetch(Context appContext, boolean forceFetch) {
        // Forcing skips both the in-flight and version checks, so a second request can start while
        // one is pending.
        if (forceFetch) {
            return true;
        }
        if (this.isFetchingFirstSeen) {
            return false;
        }
        if (SettingsManager.getInstance().getLastAppVersion() != null && DeviceStateProvider.getAppVersion(appContext).equals(SettingsManager.getInstance().getLastAppVersion())) {
            return false;
        }
        // Clearing here means a failed or -1 fetch leaves no version stored and the next call
        // retries. For example, after an app update the stored and current versions differ, so the
        // old value is dropped and true returned.
        SettingsManager.getInstance().setLastAppVersion(null);
        return true;
    }
}
