/*
 * Handles an HTTP response by saving its body to a file instead of keeping it in memory.
 * handleResponse copies the status code and headers into a RequestResponse. It streams the body
 * into the file the Request supplies, through copyStream, and returns that File as the response
 * body. The connection is disconnected afterwards unless TCP connection reuse is enabled.
 */
package ai.belmetor.library.networkv2.connection;

import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.util.BelmetorSDKLogger;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class FileDownloadConnectionManager extends NormalConnectionManager {


    /**
     * Copies the body byte by byte, so an error while reading or opening the file reaches the
     * caller. Flush and close failures are only logged.
     */
    private void copyStream(HttpURLConnection urlConnection, final File downloadedFile) throws IOException {
        FileOutputStream outputStream = null;
        InputStream is = null;

        try {
            is = urlConnection.getInputStream();

            outputStream = new FileOutputStream(downloadedFile);
            int ch;

            while ((ch = is.read()) != -1) {
                outputStream.write(ch);
            }
        } finally {
            // Each flush and close has its own try, so one failure does not stop the other streams
            // from being closed.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException exception) {
                    BelmetorSDKLogger.e("BELMETOR-Core", "Error while flushing output stream", exception);
                }

                try {
                    outputStream.close();
                } catch (IOException exception) {
                    BelmetorSDKLogger.e("BELMETOR-Core", "Error while closing output stream", exception);
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException exception) {
                    BelmetorSDKLogger.e("BELMETOR-Core", "Error while closing input stream", exception);
                }
            }
        }
    }

    @Override
    public RequestResponse handleResponse(HttpURLConnection urlConnection, @NonNull Request request) throws IOException {
        RequestResponse response = new RequestResponse();

        // Status and headers are recorded before the body is read.
        response.setResponseCode(urlConnection.getResponseCode());
        response.setHeaders(getHeaderFields(urlConnection));

        final File downloadedFile = request.getDownloadedFile();
        if (downloadedFile != null) {
            copyStream(urlConnection, downloadedFile);
        } else {
            response.setResponseBody(null);
        }

        // The body holds the target File, not its bytes. It is null when the request named no
        // file.
        response.setResponseBody(downloadedFile);

        // With reuse on, the connection is left open so its socket can be pooled.
        if (!NetworkConfig.isTcpConnectionReuseEnabled()) {
            urlConnection.disconnect();
        }

        return response;
    }

}
