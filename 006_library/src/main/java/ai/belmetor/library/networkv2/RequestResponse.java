package ai.belmetor.library.networkv2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * What a request got back: the status code, the body (the text, or the downloaded File) and the
 * headers by name.
 */
public class RequestResponse {
    private int responseCode;
    @Nullable
    private Object responseBody;
    private Map<String, String> headers = new HashMap<>();

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    @Nullable
    public Object getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(@Nullable Object responseBody) {
        this.responseBody = responseBody;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @NonNull
    @Override
    public String toString() {
        return "Response code: " + responseCode + ", body: " + responseBody;
    }
}
