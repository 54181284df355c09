/*
 * Intercepts OkHttp calls and records each captured one as an APM network log while still passing
 * it on. intercept captures only when Chain.call() works and both interception flags are on.
 * populateNetworkResponse creates the log through the repository, fills in request data and strips
 * the internal GraphQL marker header. It may add trace headers, then proceeds and records either
 * the response or the IOException, finishing the log for that call. The request body is stored
 * only after proceeding, and Apollo detection reads that stored body, so this order must be kept.
 */
package ai.belmetor.library.apmokhttplogger;

import ai.belmetor.apm.logger.APMLogger;
import ai.belmetor.apm.model.APMNetworkLog;
import ai.belmetor.apm.networking.ApmNetworkInterceptorHelper;
import ai.belmetor.library.apm_network_log_repository.NetworkLogRepository;
import ai.belmetor.library.apmokhttplogger.model.NetworkLog;
import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.di.ServiceLocator;
import ai.belmetor.library.diagnostics.IBGDiagnostics;
import ai.belmetor.library.networkv2.BodyBufferHelper;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.library.util.ObjectMapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@kotlin.Deprecated(message = "Use belmetor plugin to automatically collect network logs from OkHttp and UrlConnection")
public class BelmetorAPMOkhttpInterceptor implements Interceptor {
    private static final String TAG = "BelmetorAPMOkhttpInterceptor";
    /**
     * Lowercase keys, matching the maps built by getRequestHeaders and getResponseHeaders, which
     * lowercase every header name.
     */
    private static final String CONTENT_TYPE = "content-type";
    private static final String CONTENT_LENGTH = "content-length";
    public static final String APOLLO_GRAPH_QL_HEADER_QUERY_NAME_KEY = "x-apollo-operation-name";
    public static final String APOLLO_GRAPH_QL_BODY_QUERY_NAME_KEY = "operationName";
    public static final String APOLLO_GRAPH_QL_BODY_EXTENSIONS_KEY = "extensions";
    public static final String APOLLO_GRAPH_QL_BODY_CLIENT_LIBRARY_KEY = "clientLibrary";
    public static final String APOLLO_GRAPH_QL_BODY_CLIENT_NAME_KEY = "name";

    /**
     * Marker request header: its value becomes the GraphQL query name, and it is removed before
     * the request is sent.
     */
    public static final String IBG_GRAPH_QL_HEADER = "ibg-graphql-header";
    public static final String APOLLO_GRAPH_QL_ERROR_KEY = "errors";

    /**
     * Stored as the server-side error message whenever a GraphQL response has a non-empty errors
     * array.
     */
    public static final String GRAPH_QL_SERVER_SIDE_ERROR = "GraphQLError";

    /**
     * The version probe runs first because && stops at the first false, so the interception flag
     * is read only when Chain.call() works.
     */
    private boolean canCaptureRequests(@NonNull Chain chain) {
        // check if okhttp version is supported
        return isOkHttpVersionSupported(chain) && ApmNetworkInterceptorHelper.isNativeInterceptionEnabled();
    }

    private boolean isV1InterceptionEnabled() {
        return ApmNetworkInterceptorHelper.isOkHttpInterceptionEnabled();
    }
    
    /**
     * Fallback path: forwards the original request with no logging and no header changes.
     */
    private static @NonNull Response continueChainWithoutCapturing(@NonNull Chain chain) throws IOException {
        @NonNull Request request = chain.request();
        return chain.proceed(request);
    }

    /**
     * Names are lowercased with Locale.US so lookups such as content-type match any casing; when a
     * name repeats, the last value wins because put overwrites.
     */
    private Map<String, String> getResponseHeaders(@NonNull Response response) {
        Map<String, String> headers = new HashMap<>(); 
        final Headers responseHeaders = response.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
            headers.put(responseHeaders.name(i).toLowerCase(Locale.US), responseHeaders.value(i));
        }
        return headers;
    }

    /**
     * Seeds content-type and content-length from the body, then copies the explicit request
     * headers, which overwrite a seed with the same lowercased name. A contentLength of -1 means
     * unknown and is left out.
     */
    private Map<String, String> getRequestHeaders(@NonNull Request request, @Nullable RequestBody requestBody) throws IOException {
        Map<String, String> headers = new HashMap<>(); 
        MediaType contentType = null;
        if (requestBody != null) {
            contentType = requestBody.contentType();
            if (contentType != null) {
                headers.put("content-type", contentType.toString());
            }
            if (requestBody.contentLength() !=- 1L) {
                headers.put("content-length", String.valueOf(requestBody.contentLength()));
            }
        }


        Headers requestHeaders = request.headers();
        for (int i = 0; i < requestHeaders.size(); i++) {
            headers.put(requestHeaders.name(i).toLowerCase(Locale.US), requestHeaders.value(i));
        }
        return headers;
    }

    /**
     * Returns a placeholder text for multipart bodies or sizes BodyBufferHelper rejects. Otherwise
     * it writes the body into an okio Buffer and decodes it as UTF-8. An IOException is logged and
     * gives null.
     */
    private static @Nullable String bodyToString(RequestBody request) {

        try {
            MediaType mediaType = request.contentType();
            String contentType = "";
            if (mediaType != null) {
                contentType = mediaType.toString();
            }
            if (BodyBufferHelper.isMultipartType(contentType)) {
                return "multipart body was omitted";
            }

            if (!BodyBufferHelper.isBodySizeAllowed(request.contentLength())) {
                return "Body omitted due to its large size > 1MB";
            }

            Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();

        } catch (IOException e) {
            BelmetorSDKLogger.e(BelmetorAPMOkhttpInterceptor.TAG, "Failed to read request body", e);
        }
        return null;
    }

    /**
     * Any failure while building the log is reported and swallowed so the request still proceeds.
     * networkLog may then be null, and every later helper checks for that.
     */
    private Response populateNetworkResponse(@NonNull Chain chain) throws IOException {
        Request request = null;
        Request newRequest;
        NetworkLog networkLog = null;
        Map<String, String> headers = null;
        boolean isIbgGraphQlRequest = false;
        String ibgGraphQlQueryName = null;
        request = chain.request();
        newRequest = request;
        try {

            networkLog = getNetworkLogRepository().createNetworkLog(chain.call());
            BelmetorSDKLogger.v(TAG, "populate network request started");

            RequestBody requestBody = newRequest.body();


            ((APMNetworkLog) networkLog).setMethod(newRequest.method());
            ((APMNetworkLog) networkLog).setUrl(newRequest.url().toString());

            // Headers come from the original request, so the map still holds the marker header at
            // this point.
            headers = getRequestHeaders(request, requestBody);
            isIbgGraphQlRequest = isIBGGraphQLRequest(headers);
            if (isIbgGraphQlRequest) {
                // The query name must be read before the marker is removed from the map just
                // below.
                ibgGraphQlQueryName = getIbgQueryName(headers);
                newRequest = removeIBGGraphQlHeaderIfPresent(headers, newRequest);
            }

            ((APMNetworkLog) networkLog).setRequestHeaders(ObjectMapper.toJson(headers).toString());
            ((APMNetworkLog) networkLog).setRequestContentType(headers.get(CONTENT_TYPE));
            String message = "Request [$method] $url has started."
                    .replace("$method", newRequest.method())
                    .replace("$url", newRequest.url().toString());
            APMLogger.d(message );
        } catch (Throwable th) {
            reportException(th);
        }

        // network log started
        if (networkLog != null) {
            // Nano time serves the duration, while the wall-clock start is stored in microseconds,
            // e.g. 2,500 ms becomes 2,500,000.
            networkLog.setStartNanoTime(System.nanoTime());

            ((APMNetworkLog) networkLog).setStartTime(System.currentTimeMillis() * 1000);
        }

        // request started
        Response response = null;
        try {
            // Trace headers are added just before sending, after the request headers were already
            // written to the log, so they never appear there.
            newRequest = injectExternalTraceIdIfPossible(newRequest, chain.call());
            response = chain.proceed(newRequest);
            // The request body is captured only after proceeding, and isApolloGraphQLRequest below
            // depends on it being stored.
            handleRequestBody(networkLog, newRequest);
        } catch (IOException e) {
            // IOException is thrown when the request was unsuccessful
            // so we need to continue throwing it
            handleRequestBody(networkLog, newRequest);
            // The log is finished with the exception, and rethrowing gives the caller the same
            // failure it would see without this interceptor.
            handleExceptionResponse(networkLog, e, chain.call());
            throw e;
        }

        // A call counts as GraphQL when it carried the marker header or looks like Apollo; full
        // processing also needs the GraphQL flag.
        boolean isApolloGraphQlRequest = isApolloGraphQLRequest(headers, networkLog);
        boolean isGraphQlRequest = isIbgGraphQlRequest || isApolloGraphQlRequest;
        boolean shouldProcessGraphQLRequest = shouldProcessGraphQLRequest(isGraphQlRequest);

        if (networkLog != null && shouldProcessGraphQLRequest) {
                    // A non-null Apollo name from the header or body replaces the marker header's
                    // name; otherwise the marker name, possibly null, is kept.
                    String apolloQueryName = getApolloQueryName(headers, networkLog);
                    if (apolloQueryName != null) {
                        ibgGraphQlQueryName = apolloQueryName;
                    }
                    ((APMNetworkLog) networkLog).setGraphQlQueryName(ibgGraphQlQueryName);
                }

        handleResponse(networkLog, shouldProcessGraphQLRequest, isGraphQlRequest, response, chain.call());

        return response;
    }

    /**
     * Passes the request's current traceparent value, which is null when absent, to the
     * repository. A null list leaves the request unchanged; otherwise each pair is appended with
     * addHeader. Any error is reported and the unmodified request is used, so tracing never stops
     * the call.
     */
    private Request injectExternalTraceIdIfPossible(Request newRequest, Call call) {
        try {
            List<Pair<String, String>> headers = getNetworkLogRepository()
                                     .getExternalTraceHeaders(call, newRequest.header("traceparent"));

            if (headers == null) return newRequest;

            Request.Builder modifiedRequest = newRequest.newBuilder();

            for (Pair<String, String> headerPair : headers) {
                modifiedRequest.addHeader(headerPair.getFirst(), headerPair.getSecond());
            }

            return modifiedRequest.build();
        } catch (Throwable t) {
            IBGDiagnostics.reportNonFatal(t, "BelmetorAPMOkhttpInterceptor Error occurred while injecting \"BELMETOR-TRACE-ID\"");
            return newRequest;
        }
    }

    /**
     * Records body size and text on the log. Errors are only logged, so they cannot affect the
     * response already obtained.
     */
    private void handleRequestBody(@Nullable NetworkLog networkLog, Request request) {
        try {
            RequestBody requestBody = request.body();
            if (networkLog != null && requestBody != null) {
                ((APMNetworkLog) networkLog).setRequestBodySize(requestBody.contentLength());
                ((APMNetworkLog) networkLog).setRequestBody(bodyToString(requestBody));
            }
        } catch (Exception e) {
            BelmetorSDKLogger.e(TAG, "Failed to handle Request body", e);
        }
    }


    /**
     * Resolved from ServiceLocator on each use rather than held in a field.
     */
    private static @NonNull NetworkLogRepository getNetworkLogRepository()  {
        return ServiceLocator.getNetworkLogRepository();
    }


    /**
     * Finishing with a null exception marks a completed call. Any throwable while filling the log
     * is reported and swallowed, so the response still reaches the caller.
     */
    private void handleResponse(NetworkLog networkLog, boolean shouldProcessGraphQl, boolean isGraphQlRequest, Response response, Call call) {
        try {
            if (networkLog != null && response != null) {
                updateNetworkLog(networkLog, shouldProcessGraphQl, isGraphQlRequest, response);
                BelmetorSDKLogger.v(TAG, "inserting network log");
                getNetworkLogRepository().finishNetworkLog(call, null);
            }
        } catch (Throwable t) {
            reportException(t);
        }
    }

    private void updateNetworkLog(
            @NonNull NetworkLog networkLog,
            boolean shouldProcessGraphQl,
            boolean isGraphQlRequest,
            @NonNull Response response
    ) {
        // End time is set before headers and body are read, so buffering a GraphQL body does not
        // count toward the recorded duration.
        networkLog.setEndNanoTime(System.nanoTime());
        ((APMNetworkLog) networkLog).setResponseCode(response.code());

        // Any positive status code clears an error message set earlier on this log.
        if (response.code() > 0) {
            ((APMNetworkLog) networkLog).setErrorMessage(null);
        }

        Map<String, String> headers = getResponseHeaders(response);
        ((APMNetworkLog) networkLog).setResponseHeaders(ObjectMapper.toJson(headers).toString());
        ((APMNetworkLog) networkLog).setResponseContentType(headers.get(CONTENT_TYPE));

        // Content-length becomes the body size. A non-numeric value throws NumberFormatException,
        // which handleResponse catches and reports. For GraphQL calls this size is later replaced
        // by the buffered byte count.
        String contentLength = headers.get(CONTENT_LENGTH);
        if (contentLength != null) {
            ((APMNetworkLog) networkLog).setResponseBodySize(Long.parseLong(contentLength));
        }

        handleGraphQlResponseBody(networkLog, shouldProcessGraphQl, isGraphQlRequest, response);
    }

    private void handleGraphQlResponseBody(
            @NonNull NetworkLog networkLog,
            boolean shouldProcessGraphQl,
            boolean isGraphQlRequest,
            @NonNull Response response
    ) {
        // Response bodies are buffered only for GraphQL calls, and error parsing also needs
        // shouldProcessGraphQl.
        if (!isGraphQlRequest) {
            return;
        }
        try {
            if (response.body() != null) {
                // ResponseBodyCapture buffers the body in its source and reads a clone, so the
                // caller can still consume the response body afterwards.
                ResponseBodyCapture bodyCapture = new ResponseBodyCapture(response.body());

                ((APMNetworkLog) networkLog).setResponseBodySize(bodyCapture.getBufferSize());
                String responseBody = bodyCapture.getBodyString();
                ((APMNetworkLog) networkLog).setResponseBody(responseBody);

                if (shouldProcessGraphQl) {
                    String serverSideErrorMessage = getGraphQlServerSideErrorMessage(responseBody);
                    if (serverSideErrorMessage != null) {
                        ((APMNetworkLog) networkLog).setServerSideErrorMessage(serverSideErrorMessage);
                    }
                }

            }
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; it is
            // both reported and logged.
            InstabugCore.reportError(e, "Not enough memory for saving response");
            BelmetorSDKLogger.e(TAG, "Not enough memory for saving response", e);
        } catch (Exception ex) {
            BelmetorSDKLogger.e(TAG, "Failed to get response body", ex);
        }
    }

    /**
     * Marks a failed call: the error message is the exception's simple class name, e.g.
     * SocketTimeoutException, and the response code is 0. The log is then finished with that
     * exception.
     */
    private void handleExceptionResponse(NetworkLog networkLog, IOException ioException, Call call) {
        try {
            if (networkLog != null) {
                networkLog.setEndNanoTime(System.nanoTime());
                ((APMNetworkLog) networkLog).setErrorMessage(ioException.getClass().getSimpleName());
                ((APMNetworkLog) networkLog).setResponseCode(0);
                getNetworkLogRepository().finishNetworkLog(call, ioException);

                BelmetorSDKLogger.e(TAG, "Failed to proceed request", ioException);
            }
        } catch (Throwable t) {
            reportException(t);
        }
    }

    private boolean shouldProcessGraphQLRequest(boolean isGraphQlRequest) {
        return isGraphQlRequest && isGraphQlRequestsInterceptionEnabled();
    }

    /**
     * Detection is by key only, so an empty marker value still counts.
     */
    private boolean isIBGGraphQLRequest(@Nullable Map<String, String> headerValues) {
        if (headerValues == null) {
            return false;
        }
        return headerValues.containsKey(IBG_GRAPH_QL_HEADER);
    }

    /**
     * Checks the Apollo operation-name header first, then the stored request body for
     * extensions.clientLibrary.name containing apollo in any case. For example,
     * {"extensions":{"clientLibrary":{"name":"Apollo-Kotlin"}}} gives true. A missing name reads
     * as an empty string and gives false, and a body that is not JSON is logged and gives false.
     */
    private boolean isApolloGraphQLRequest(@Nullable Map<String, String> headerValues, NetworkLog networkLog) {
        if (headerValues != null && headerValues.containsKey(APOLLO_GRAPH_QL_HEADER_QUERY_NAME_KEY)) {
            return true;
        }
        if (networkLog == null) {
            return false;
        }
        // Check the client library declared in the request body
        String requestBody = ((APMNetworkLog)networkLog).getRequestBody();
        if (requestBody == null || requestBody.isEmpty()) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(requestBody);
            JSONObject extensions = jsonObject.optJSONObject(APOLLO_GRAPH_QL_BODY_EXTENSIONS_KEY);
            if (extensions == null) return false;

            JSONObject clientLibrary = extensions.optJSONObject(APOLLO_GRAPH_QL_BODY_CLIENT_LIBRARY_KEY);
            if (clientLibrary == null) return false;

            String clientLibraryName = clientLibrary.optString(APOLLO_GRAPH_QL_BODY_CLIENT_NAME_KEY);
            return clientLibraryName.toLowerCase(Locale.US).contains("apollo");
        } catch (JSONException e) {
            BelmetorSDKLogger.e(TAG, "Request body is not a valid JSON", e);
            return false;
        }
     }

    private boolean isGraphQlRequestsInterceptionEnabled() {
        return ApmNetworkInterceptorHelper.isGraphQlEnabled();
    }

    /**
     * The operation-name header wins over the body's operationName. An empty or missing
     * operationName, or invalid JSON, gives null. This is only called with a non-null log, since
     * it casts it directly.
     */
    @Nullable
    private String getApolloQueryName(@Nullable Map<String, String> headerValues, NetworkLog networkLog) {
        if (headerValues != null) {
            String graphQlQueryName = headerValues.get(APOLLO_GRAPH_QL_HEADER_QUERY_NAME_KEY);
            if (graphQlQueryName != null) {
                return graphQlQueryName;
            }
        }
        // Try to get operation name from request body
        String requestBody = ((APMNetworkLog)networkLog).getRequestBody();
        if (requestBody == null || requestBody.isEmpty()) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(requestBody);
            String operationName = jsonObject.optString(APOLLO_GRAPH_QL_BODY_QUERY_NAME_KEY);
            return operationName.isEmpty() ? null : operationName;
        } catch (JSONException e) {
            BelmetorSDKLogger.e(TAG, "Request body is not a valid JSON", e);
            return null;
        }
    }

    @Nullable
    private String getIbgQueryName(@Nullable Map<String, String> headerValues) {
        if (headerValues == null) {
            return null;
        }
        return headerValues.get(IBG_GRAPH_QL_HEADER);
    }

    /**
     * Returns the fixed GraphQLError label when the top-level errors array has at least one entry.
     * An empty array, a missing key or a non-JSON body gives null.
     */
    @Nullable
    private String getGraphQlServerSideErrorMessage(@Nullable String responseBody) {
        if (responseBody == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            JSONArray errorsArray = jsonObject.optJSONArray(APOLLO_GRAPH_QL_ERROR_KEY);
            if (errorsArray != null && errorsArray.length() != 0) {
                return GRAPH_QL_SERVER_SIDE_ERROR;
            }
        } catch (JSONException e) {
            // Response is not a valid JSON
        }
        return null;
    }


    /**
     * Catches failures of the reporting itself, so a diagnostics error never escapes into the
     * request path.
     */
    private void reportException(Throwable t) {
        try {
            IBGDiagnostics.reportNonFatal(t, "Exception while trying to intercept an OkHttp request");
            BelmetorSDKLogger.e(TAG, "Exception while trying to intercept an OkHttp request", t);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The probe runs on every intercepted request; a failure logs a message through APMLogger and
     * skips capture for that request.
     */
    private boolean isOkHttpVersionSupported(Chain chain) {
        // Old OkHttp versions fail when Chain.call() is invoked
        try {
            chain.call();
        } catch (Throwable e) {
            APMLogger.e("OkHttp requests won't be captured because the OkHttp version you are using isn't supported by Belmetor. " +
                       "Please upgrade to OkHttp V3.14.0 or above.");
            return false;
        }
        return true;
    }

    /**
     * If any check fails, the call is only forwarded; otherwise the full capture path runs, and
     * its IOException reaches the caller unchanged.
     */
    @Override
    public @NonNull Response intercept(@NonNull Chain chain) throws IOException {

        if (canCaptureRequests(chain) && isV1InterceptionEnabled()) {
            return populateNetworkResponse(chain);
        } else {
            return continueChainWithoutCapturing(chain);
        }
    }

    /**
     * Removes the marker from both the header map, so it is not logged, and the outgoing request,
     * which is rebuilt only when the marker is present.
     */
    Request removeIBGGraphQlHeaderIfPresent(@Nullable Map<String, String> headers, @NonNull Request newRequest) {
        if (headers != null && headers.containsKey(IBG_GRAPH_QL_HEADER)) {
            headers.remove(IBG_GRAPH_QL_HEADER);
            newRequest = newRequest.newBuilder()
                    .removeHeader(IBG_GRAPH_QL_HEADER)
                    .build();
        }
        return newRequest;
    }
}
