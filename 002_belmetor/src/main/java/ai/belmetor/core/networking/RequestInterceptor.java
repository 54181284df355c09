/*
 * Takes an HTTP request and returns the request to use in its place.
 */
package ai.belmetor.core.networking;

public interface RequestInterceptor {
    HttpRequest intercept(HttpRequest request);
}
