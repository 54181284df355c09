/*
 * Builds an HttpURLConnection for a Request and reads its response into a RequestResponse. create
 * gathers the parameters, decides whether they travel in the query string, a JSON body or
 * multipart form parts, sets the method, timeouts and headers, and writes any body. handleResponse
 * then reads the status, headers and body text from that same connection. The calls must come in
 * that order, because writing the body sends the request.
 */
package ai.belmetor.library.networkv2.connection

import ai.belmetor.library.networkv2.RequestResponse
import ai.belmetor.library.networkv2.request.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.TreeMap
import java.util.UUID

/**
 * Opens the connection of a request and reads its response as text. Parameters go in the query of
 * GET/DELETE requests and downloads, in a JSON body otherwise, and as form parts of a multipart
 * upload (type 2) beside its file. Unless the request disables default parameters, it carries its
 * app token as the `application_token` parameter.
 */
open class NormalConnectionManager {

    @Throws(IOException::class)
    open fun create(request: Request, type: Int): HttpURLConnection {
        val parameters = request.requestParameters.map { it.key to it.value }.toMutableList()
        if (!request.isDefaultParametersDisabled) {
            // Added at index 0, so the app token comes before the request's own parameters; a null
            // token adds nothing.
            request.appToken?.let { parameters.add(0, APP_TOKEN_PARAMETER to it) }
        }
        // Type 3, GET and DELETE carry their parameters in the query; type 2 writes form parts
        // whatever its method.
        val inQuery = type == 3 || request.method == "GET" || request.method == "DELETE"
        val url = if (inQuery && parameters.isNotEmpty()) {
            request.requestUrl + (if ('?' in request.requestUrl) "&" else "?") + parameters.joinToString("&") { (key, value) ->
                "${encode(key)}=${encode(value.toString())}"
            }
        } else {
            request.requestUrl
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = request.method
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        // Request headers come after the defaults, and a Content-Type given here is replaced below
        // when a JSON or multipart body is written.
        request.headers.forEach { connection.setRequestProperty(it.key, it.value.toString()) }
        when {
            type == 2 -> writeMultipart(connection, parameters, request)
            !inQuery -> {
                // JSONObject.put with a null value removes the key, so null parameters are left
                // out of the JSON body.
                val body = JSONObject().apply { parameters.forEach { (key, value) -> put(key, value) } }
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                // Opening the output stream connects, so every setting above must already be in
                // place.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        return connection
    }

    @Throws(IOException::class)
    open fun handleResponse(urlConnection: HttpURLConnection, request: Request): RequestResponse {
        val response = RequestResponse()
        response.responseCode = urlConnection.responseCode
        response.headers = getHeaderFields(urlConnection)
        // From 400 up the error stream is read, and it can be null; a missing or empty body
        // becomes null rather than an empty string.
        val stream: InputStream? = if (response.responseCode >= 400) urlConnection.errorStream else urlConnection.inputStream
        response.responseBody = stream?.use { it.readBytes().toString(Charsets.UTF_8) }?.ifEmpty { null }
        // With reuse on, the connection stays open so its socket can be pooled.
        if (!NetworkConfig.isTcpConnectionReuseEnabled()) {
            urlConnection.disconnect()
        }
        return response
    }

    /** The response headers by name, ignoring case; a header sent several times keeps its values comma-joined. */
    fun getHeaderFields(urlConnection: HttpURLConnection): Map<String, String> =
        TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply {
            // The status line is reported under a null name and is skipped.
            urlConnection.headerFields.forEach { (name, values) ->
                if (name != null) put(name, values.joinToString(","))
            }
        }

    private fun writeMultipart(connection: HttpURLConnection, parameters: List<Pair<String, Any?>>, request: Request) {
        val boundary = "belmetor-" + UUID.randomUUID()
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.doOutput = true
        connection.outputStream.use { out ->
            parameters.forEach { (key, value) ->
                out.writeText("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n$value\r\n")
            }
            request.fileToUpload?.let { file ->
                out.writeText(
                    "--$boundary\r\nContent-Disposition: form-data; name=\"${file.key}\"; filename=\"${file.fileName}\"\r\n" +
                        "Content-Type: ${file.fileType}\r\n\r\n",
                )
                File(file.filePath).inputStream().use { it.copyTo(out) }
                out.writeText("\r\n")
            }
            out.writeText("--$boundary--\r\n")
        }
    }

    private fun OutputStream.writeText(text: String) = write(text.toByteArray(Charsets.UTF_8))

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private companion object {
        const val APP_TOKEN_PARAMETER = "application_token"
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 10_000
    }
}
