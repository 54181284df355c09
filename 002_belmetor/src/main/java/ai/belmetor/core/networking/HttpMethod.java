/*
 * Enumerates the six HTTP request methods the networking layer can name.
 */
package ai.belmetor.core.networking;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    HEAD
}
