package ai.belmetor.core.networking

import java.net.HttpURLConnection
import java.net.URL

/**
 * Internal [ConnectionFactory] implementation wrapping
 * [URL.openConnection] and casting to [HttpURLConnection].
 */
@OptIn(InternalCoreApi::class)
class HttpConnectionFactory : ConnectionFactory {
    /**
     * The cast throws ClassCastException for non-HTTP schemes such as file:.
     */
    override fun open(url: URL): HttpURLConnection = url.openConnection() as HttpURLConnection
}
