/*
 * Classifies HTTP traffic from a header map by content type, length and encoding. Run
 * toLowerCaseKeys first, because every lc getter looks up an exact lower-case key, so a map keyed
 * "Content-Type" would read as having no content type. Header values are compared ignoring case.
 */
package ai.belmetor.library.networkinterception.util

import java.util.Locale

private const val LC_CONTENT_TYPE_KEY = "content-type"
private const val LC_CONTENT_LENGTH_KEY = "content-length"
private const val LC_MULTI_PART_PREFIX = "multipart"
private const val LC_PROTO_BUF_CONTENT_TYPE = "application/protobuf"
private const val LC_PROTO_BUF_X_CONTENT_TYPE = "application/x-protobuf"
private const val LC_OCTET_STREAM_CONTENT_TYPE = "application/octet-stream"
private const val LC_CONTENT_ENCODING_HEADER_KEY = "content-encoding"
private const val LC_GZIPPED_CONTENT_ENCODING = "gzip"
private const val LC_APOLLO_GQL_QUERY_HEADER_KEY = "x-apollo-operation-name"
private const val LC_IDENTITY_CONTENT_ENCODING = "identity"
private const val LC_ACCEPT_RANGES_HEADER_KEY = "accept-ranges"
private const val LC_JSON_CONTENT_TYPE = "application/json"

/**
 * Keys that differ only in case collapse into one entry, and the one iterated later wins. For
 * example, "Content-Type" and "content-type" leave a single value.
 */
internal fun Map<String, String>.toLowerCaseKeys(): Map<String, String> {
    val resultMap = mutableMapOf<String, String>()

    forEach { entry ->
        val key = entry.key.lowercase(Locale.ROOT)
        resultMap[key] = entry.value
    }
    return resultMap
}

internal fun Map<String, String>.lcContentType(): String? = get(LC_CONTENT_TYPE_KEY)

/**
 * A non-numeric or overflowing value gives null, e.g. "12a" gives null.
 */
internal fun Map<String, String>.lcContentLength(): Long? = get(LC_CONTENT_LENGTH_KEY)?.toLongOrNull()

/**
 * Ignoring case, "Multipart/form-data; boundary=x" counts as multipart.
 */
internal fun Map<String, String>.lcIsMultiPart(): Boolean =
    lcContentType()?.startsWith(LC_MULTI_PART_PREFIX, true) ?: false

internal fun Map<String, String>.lcIsProtobuf(): Boolean {
    return lcContentType()?.let {
        // contains rather than equals lets parameters such as "; charset=utf-8" still match.
        // "application/x-protobuf" does not contain the first string, so it needs its own check.
        it.contains(LC_PROTO_BUF_CONTENT_TYPE, true) ||
            it.contains(LC_PROTO_BUF_X_CONTENT_TYPE, true)
    } ?: false
}

/**
 * For example, accept-ranges with text/html gives true, with application/json gives false, and
 * with no content type gives true.
 */
internal fun Map<String, String>.lcIsFileDownload(): Boolean =
    lcIsOctetStream() || (lcHasAcceptRangesHeader() && !lcIsJsonContentType())

internal fun Map<String, String>.lcIsOctetStream(): Boolean =
    lcContentType()?.contains(LC_OCTET_STREAM_CONTENT_TYPE, true) ?: false

internal fun Map<String, String>.lcContentEncoding(): String? = get(LC_CONTENT_ENCODING_HEADER_KEY)

/**
 * Any encoding other than identity counts, so "br" gives true, while "Identity" or no header gives
 * false.
 */
internal fun Map<String, String>.lcIsContentEncoded(): Boolean =
    lcContentEncoding()?.let { !it.equals(LC_IDENTITY_CONTENT_ENCODING, true) } ?: false

internal fun Map<String, String>.lcIsGZipped(): Boolean =
    lcContentEncoding()?.equals(LC_GZIPPED_CONTENT_ENCODING, true) ?: false

internal fun Map<String, String>.lcApolloGQLQuery(): String? = get(LC_APOLLO_GQL_QUERY_HEADER_KEY)

/**
 * Only presence counts, so a value of "none" still gives true.
 */
internal fun Map<String, String>.lcHasAcceptRangesHeader(): Boolean =
    this.containsKey(LC_ACCEPT_RANGES_HEADER_KEY)

internal fun Map<String, String>.lcIsJsonContentType(): Boolean =
    lcContentType()?.contains(LC_JSON_CONTENT_TYPE, true) ?: false
