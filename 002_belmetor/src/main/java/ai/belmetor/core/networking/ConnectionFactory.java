/*
 * Opens an HttpURLConnection for a given URL, so callers can supply how connections are created.
 */
package ai.belmetor.core.networking;

import java.net.HttpURLConnection;
import java.net.URL;

public interface ConnectionFactory {
    HttpURLConnection open(URL url);
}
