package ai.belmetor.library.okhttplogger;

import static ai.belmetor.library.okhttplogger.Constants.ACCEPT_RANGES_HEADER_KEY;
import static ai.belmetor.library.okhttplogger.Constants.CONTENT_TYPE_HEADER_KEY;
import static ai.belmetor.library.okhttplogger.Constants.JSON_CONTENT_TYPE;
import static ai.belmetor.library.okhttplogger.Constants.OCTET_STREAM_CONTENT_TYPE;

/**
 * Holds state from one response's headers; call reset before reusing it for another.
 */
public class FileDownloadInferer {

    private String contentType = null;
    private boolean hasAcceptRangesHeader = false;

    public FileDownloadInferer() {
    }

    public void processResponseHeader(String headerKey, String headerValue) {
        if (CONTENT_TYPE_HEADER_KEY.equalsIgnoreCase(headerKey)) {
            contentType = headerValue;
        }
        if (ACCEPT_RANGES_HEADER_KEY.equalsIgnoreCase(headerKey)) {
            // Any value counts, including "none"; only presence is recorded.
            hasAcceptRangesHeader = true;
        }
    }

    public boolean isFileDownload() {
        // if the content type is "application/octet-stream", it is a file download
        // or if the response has the header "accept-ranges", it is likely to be a file download
        // as long as the content type is not "application/json"
        return isOctetStream() || hasAcceptRangesHeader && !isJson();
    }

    private boolean isOctetStream() {
        // Whole-value match ignoring case: null gives false, and a value with parameters such as a
        // charset does not match.
        return OCTET_STREAM_CONTENT_TYPE.equalsIgnoreCase(contentType);
    }

    private boolean isJson() {
        return JSON_CONTENT_TYPE.equalsIgnoreCase(contentType);
    }

    public void reset() {
        contentType = null;
        hasAcceptRangesHeader = false;
    }
}
