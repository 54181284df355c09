/*
 * Fetches the application's feature settings from the "/features" endpoint and caches the returned
 * ttl, active flag and etag for later fetches. Callers go through fetchAppFeatures, which
 * debounces calls and then runs requestFeatures on an I/O pool thread. buildFeaturesRequest reads
 * the cached etag from SettingsManager so that the request can be conditional.
 * handleFeaturesResponse routes by status code: a 200 body goes to the caller and is then stored
 * by cacheFeatures, while a 304 posts a Fetched core event. The settings cache is the state shared
 * between fetches, since each stored etag shapes the next request.
 */
package ai.belmetor.library.networkv2.service;

import ai.belmetor.library.LegacyCoreSurface;
import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventPublisher;
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;
import ai.belmetor.library.diagnostics.IBGDiagnostics;
import ai.belmetor.library.model.FeaturesCache;
import ai.belmetor.library.networkv2.NetworkManager;
import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.networkv2.request.RequestParameter;
import ai.belmetor.library.settings.SettingsManager;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.library.util.TaskDebouncer;
import ai.belmetor.library.util.threading.PoolProvider;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AppFeaturesService {

    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still build one
     * service and therefore one shared debouncer.
     */
    private static volatile AppFeaturesService instance;
    /**
     * Shared by every fetchAppFeatures call; its 2000 ms window, from
     * TimeUnit.SECONDS.toMillis(2), is what collapses bursts of calls into one request.
     */
    private final TaskDebouncer debouncer;

    public static synchronized AppFeaturesService getInstance() {
        if (instance == null) {
            instance = new AppFeaturesService();
        }
        return instance;
    }

    private final NetworkManager networkManager = new NetworkManager();

    private AppFeaturesService() {
        debouncer = new TaskDebouncer(TimeUnit.SECONDS.toMillis(2));
    }

    /**
     * Fetches the application features. A {@link IBGSdkCoreEvent.Features.Fetched} event is fired only when the
     * features list was not modified (304); request errors are passed to the given callbacks.
     */
    private void requestFeatures(Request.Callbacks callbacks) {

        // A null callbacks object means no request is built or sent.
        if (callbacks == null) return;
        try {
            BelmetorSDKLogger.d("BELMETOR-Core", "Getting enabled features for this application");

            Request request = buildFeaturesRequest();

            networkManager.doRequest("CORE", 1, request, new Request.Callbacks<RequestResponse, Throwable>() {
                @Override
                public void onSucceeded(RequestResponse requestResponse) {

                    // A null response is dropped, so the caller hears neither success nor failure
                    // for it.
                    if (requestResponse == null) return;

                    handleFeaturesResponse(requestResponse, callbacks);
                }

                @Override
                public void onFailed(Throwable error) {
                    // Each failure is logged, reported to the core error reporter and then
                    // forwarded to the caller's onFailed, in that order.
                    BelmetorSDKLogger.e("BELMETOR-Core", "getAppFeatures request got error: " + error.getMessage());
                    InstabugCore.reportError(
                            error,
                            ("Failed to cache features settings due to: " + error.getMessage())
                    );
                    callbacks.onFailed(error);
                }
            });
        } catch (Exception e) {
            // A failure building or queueing the request goes to the caller's onFailed instead of
            // propagating.
            callbacks.onFailed(e);
        }
    }

    /**
     * Debounce to once every 2 seconds, if you called app features the same time twice, one of the calls will be canceled
     */
    public void fetchAppFeatures(Request.Callbacks callbacks) {
        // The debounced task only posts requestFeatures to the I/O pool, so the network call never
        // runs on the calling thread; the callbacks of a call that the debouncer cancels receive
        // nothing.
        debouncer.debounce(() -> PoolProvider.postIOTask(() -> requestFeatures(callbacks)));
    }

    Request buildFeaturesRequest() {
        final Request.Builder builder = new Request.Builder()
                .endpoint("/features")
                .tokenProvider(() -> SettingsManager.getInstance().getAppToken())
                .method("GET");

        // The cache is null until a 200 response has been stored, so the first fetch is
        // unconditional.
        final FeaturesCache cache = SettingsManager.getInstance().getFeaturesCache();
        // The cached etag is sent only when present, so the first fetch carries no If-None-Match
        // header. With it, the server can answer 304 instead of resending the features.
        if (cache != null && cache.getEtag() != null) {
            final String etag = cache.getEtag();
            if (etag != null) {
                builder.addHeader(new RequestParameter<>("If-None-Match", etag));
            }
        }
        return builder.build();
    }

    void handleFeaturesResponse(RequestResponse requestResponse, Request.Callbacks callbacks) {
        // Only 200 and 304 are handled; any other code, such as 500, is logged and no callback is
        // invoked.
        int code = requestResponse.getResponseCode();
        switch (code) {
            case HttpURLConnection.HTTP_OK: // 200
                // If a 200 arrives with a null body, nothing reaches the caller and nothing is
                // cached.
                String body = (String) requestResponse.getResponseBody();
                if (body != null) {
                    BelmetorSDKLogger.d("BELMETOR-Core", "getAppFeatures request completed");
                    BelmetorSDKLogger.v("BELMETOR-Core", "Features response: " + requestResponse);

                    // The caller receives the raw body string first; cacheFeatures then parses the
                    // same body on its own, and its errors are reported to diagnostics rather than
                    // passed to the caller.
                    callbacks.onSucceeded(body);
                    cacheFeatures(requestResponse);
                }
                break;

            case HttpURLConnection.HTTP_NOT_MODIFIED: // 304
                BelmetorSDKLogger.d("BELMETOR-Core", "Features list did not get modified. Moving on...");
                // For 304 the stored cache is left unchanged and the caller's callbacks are not
                // invoked; completion is signalled only to listeners of the Fetched core event.
                IBGCoreEventPublisher.post(IBGSdkCoreEvent.Features.Fetched.INSTANCE);
                break;

            default:
                BelmetorSDKLogger.d("BELMETOR-Core", "Caught unhandled case with code (" + code + ")");
                break;
        }
    }

    /**
     * Builds a new FeaturesCache from the body's ttl and is_active fields, the SDK version and the
     * response's ETag header, and stores it through SettingsManager.
     */
    void cacheFeatures(RequestResponse requestResponse) {
        String body = (String) requestResponse.getResponseBody();

        Throwable error = null;
        // Defaults apply when a field is absent: a body of {"ttl":60} stores ttl 60 with isActive
        // true, and a null body stores 0 and true.
        long ttl = 0;
        boolean isActive = true;

        try {
            if (body != null) {
                final JSONObject json = new JSONObject(body);
                ttl = json.optLong("ttl", 0);
                isActive = json.optBoolean("is_active", true);
            }

            // If the response has no "ETag" header, a null etag is stored and the next request
            // is sent without one.
            String eTag = (String) requestResponse.getHeaders().get("ETag");
            FeaturesCache featuresCache = new FeaturesCache(ttl, isActive, LegacyCoreSurface.SDK_VERSION, eTag);

            SettingsManager.getInstance().setFeaturesCache(featuresCache);

            // Returning here skips the diagnostic report below, which runs only when parsing, the
            // header lookup or storing threw.
            return;
        } catch (Exception e) {
            error = e;
        }

        IBGDiagnostics.reportNonFatalAndLog(
                error,
                ("Failed to cache features settings due to: " + error.getMessage()),
                "BELMETOR-Core"
        );
    }
}
