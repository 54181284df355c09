package ai.belmetor.library.networkv2.request;

import ai.belmetor.library.tokenmapping.TokenMappingServiceLocator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One request of the SDK's own network layer: its URL (the SDK's base URL plus an endpoint, or a
 * full URL), method, type (1 normal, 2 multipart upload, 3 file download), parameters and headers.
 */
public class Request {

    /**
     * The callbacks of a request: exactly one of them runs once the request ends.
     */
    public interface Callbacks<T, K> {
        void onSucceeded(T response);

        void onFailed(K error);
    }

    @Nullable
    private final String endpoint;
    private final String requestUrl;
    private final String method;
    private final int type;
    @Nullable
    private final AppTokenProvider tokenProvider;
    private final List<RequestParameter> parameters;
    private final List<RequestParameter> headers;
    @Nullable
    private final FileToUpload fileToUpload;
    @Nullable
    private final File downloadedFile;
    private final boolean hasUuid;
    private final boolean defaultParametersDisabled;

    private Request(Builder builder) {
        endpoint = builder.endpoint;
        requestUrl = builder.url != null ? builder.url
                : Constants.getBASE_URL() + (builder.endpoint != null ? builder.endpoint : "");
        method = builder.method;
        type = builder.type;
        tokenProvider = builder.tokenProvider;
        parameters = Collections.unmodifiableList(new ArrayList<>(builder.parameters));
        headers = Collections.unmodifiableList(new ArrayList<>(builder.headers));
        fileToUpload = builder.fileToUpload;
        downloadedFile = builder.fileToDownload;
        hasUuid = builder.hasUuid;
        defaultParametersDisabled = builder.defaultParametersDisabled;
    }

    @Nullable
    public String getEndpoint() {
        return endpoint;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getMethod() {
        return method;
    }

    public int getType() {
        return type;
    }

    /**
     * The app token the request carries: its own provider's, or else the available one (the mapped
     * token while token mapping gives one, the app token otherwise).
     */
    @Nullable
    public String getAppToken() {
        return tokenProvider != null ? tokenProvider.getAppToken() : TokenMappingServiceLocator.getTokenMappingConfigs().getAvailableAppToken();
    }

    public List<RequestParameter> getRequestParameters() {
        return parameters;
    }

    public List<RequestParameter> getHeaders() {
        return headers;
    }

    @Nullable
    public FileToUpload getFileToUpload() {
        return fileToUpload;
    }

    @Nullable
    public File getDownloadedFile() {
        return downloadedFile;
    }

    public boolean hasUuid() {
        return hasUuid;
    }

    public boolean isDefaultParametersDisabled() {
        return defaultParametersDisabled;
    }

    /**
     * A builder holding this request's values, to derive a changed copy.
     */
    public Builder builder() {
        Builder builder = new Builder()
                .method(method)
                .type(type)
                .hasUuid(hasUuid)
                .disableDefaultParameters(defaultParametersDisabled);
        builder.endpoint = endpoint;
        builder.url = endpoint == null ? requestUrl : null;
        builder.tokenProvider = tokenProvider;
        builder.parameters.addAll(parameters);
        builder.headers.addAll(headers);
        builder.fileToUpload = fileToUpload;
        builder.fileToDownload = downloadedFile;
        return builder;
    }

    @NonNull
    @Override
    public String toString() {
        return "Request(" + method + " " + requestUrl + ", type " + type + ")";
    }

    public static class Builder {
        @Nullable
        private String endpoint;
        @Nullable
        private String url;
        private String method = "GET";
        private int type = 1;
        @Nullable
        private AppTokenProvider tokenProvider;
        private final List<RequestParameter> parameters = new ArrayList<>();
        private final List<RequestParameter> headers = new ArrayList<>();
        @Nullable
        private FileToUpload fileToUpload;
        @Nullable
        private File fileToDownload;
        private boolean hasUuid = true;
        private boolean defaultParametersDisabled;

        /** A path under the SDK's base URL, e.g. "/features". */
        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /** A full URL; it wins over the endpoint. */
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder tokenProvider(AppTokenProvider tokenProvider) {
            this.tokenProvider = tokenProvider;
            return this;
        }

        public Builder fileToUpload(FileToUpload fileToUpload) {
            this.fileToUpload = fileToUpload;
            return this;
        }

        public Builder fileToDownload(File file) {
            this.fileToDownload = file;
            return this;
        }

        public Builder hasUuid(boolean hasUuid) {
            this.hasUuid = hasUuid;
            return this;
        }

        /** Without default parameters the request carries no app token or SDK headers (e.g. to a foreign URL). */
        public Builder disableDefaultParameters(boolean disable) {
            this.defaultParametersDisabled = disable;
            return this;
        }

        public Builder addParameter(RequestParameter parameter) {
            parameters.add(parameter);
            return this;
        }

        public Builder addHeader(RequestParameter header) {
            headers.add(header);
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
