/*
 * Header names and content types the download inferer matches, ignoring case, against response
 * headers.
 */
package ai.belmetor.library.okhttplogger;

public final class Constants {

    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final String OCTET_STREAM_CONTENT_TYPE = "application/octet-stream";
    public static final String CONTENT_TYPE_HEADER_KEY = "Content-Type";
    public static final String ACCEPT_RANGES_HEADER_KEY = "accept-ranges";

    /**
     * Private, so no instances exist.
     */
    private Constants() {
    }
}
