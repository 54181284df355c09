package ai.belmetor.library.okhttp.v2.util

import java.io.InputStream
import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Buffer
import okio.GzipSource
import org.json.JSONObject

private const val APOLLO_GRAPH_QL_ERROR_KEY = "errors"

/**
 * Creates an in-memory copy (snapshot) of the ResponseBody content
 * and returns the clone Buffer source.
 * @return Buffer source of identical bytes as original ResponseBody
 */
private fun ResponseBody.cloneSourceBuffer(): Buffer =
    source().run {
        request(Int.MAX_VALUE.toLong()) // request all bytes
        // Cloning leaves the original body unread, so the caller can still consume it.
        buffer.clone() // return a clone of the buffered source
    }

// ==== InputStream Converters ====
internal fun ResponseBody.toInputStream(): InputStream = cloneSourceBuffer().inputStream()

/**
 * Decompresses the whole clone eagerly; malformed gzip data throws here.
 */
internal fun ResponseBody.toGZipInputStream(): InputStream = GzipSource(cloneSourceBuffer())
    .let { Buffer().apply { writeAll(it) } }.inputStream()

internal fun RequestBody.toInputStream(): InputStream = Buffer().also {
    writeTo(it)
}.inputStream()

internal fun Interceptor.Chain.reference(): Any = runCatching { call() }
    .getOrElse { request() } // if exception reference request, otherwise reference call

/**
 * Only a non-empty "errors" array counts; non-JSON text yields false.
 */
internal fun String.isGQlServerError(): Boolean = runCatching {
    JSONObject(this)
        .optJSONArray(APOLLO_GRAPH_QL_ERROR_KEY)
        ?.run { length() > 0 } ?: false
}.getOrDefault(false)
