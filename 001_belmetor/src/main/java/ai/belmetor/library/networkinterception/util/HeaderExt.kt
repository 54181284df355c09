/*
 * Reads and classifies HTTP headers from a map by looking them up under lowercase keys, so a map
 * should first go through toLowerCaseKeys or lookups such as "Content-Type" will miss. The value
 * checks ignore case and mostly match substrings, so "application/json; charset=utf-8" still
 * counts as JSON.
 */
package ai.belmetor.library.networkinterception.util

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
private const val LC_EVENT_STREAM_CONTENT_TYPE = "text/event-stream"

/**
 * Keys that differ only in case collapse into one entry, and mapKeys keeps the value of the later
 * entry in iteration order.
 */
internal fun Map<String, String>.toLowerCaseKeys(): Map<String, String> =
    mapKeys { it.key.lowercase() }

internal fun Map<String, String>.lcContentType(): String? = this[LC_CONTENT_TYPE_KEY]

/**
 * A missing or non-numeric value such as "abc" gives null rather than throwing.
 */
internal fun Map<String, String>.lcContentLength(): Long? {
    return (this[LC_CONTENT_LENGTH_KEY])?.toLongOrNull()
}

internal fun Map<String, String>.lcIsMultiPart(): Boolean {
    return (lcContentType())?.startsWith(LC_MULTI_PART_PREFIX, true) ?: false
}

internal fun Map<String, String>.lcIsProtobuf(): Boolean {
    return (lcContentType())?.let { contentType ->
        contentType.contains(LC_PROTO_BUF_CONTENT_TYPE, ignoreCase = true) ||
            contentType.contains(LC_PROTO_BUF_X_CONTENT_TYPE, ignoreCase = true)
    } ?: false
}

/**
 * Octet-stream always counts as a download, while Accept-Ranges counts only without JSON, so
 * Accept-Ranges with application/json gives false.
 */
internal fun Map<String, String>.lcIsFileDownload(): Boolean {
    return lcIsOctetStream() || (lcHasAcceptRangesHeader() && !lcIsJsonContentType())
}

internal fun Map<String, String>.lcIsOctetStream(): Boolean {
    return (lcContentType())?.let {
        it.contains(LC_OCTET_STREAM_CONTENT_TYPE, true)
    } ?: false
}

internal fun Map<String, String>.lcContentEncoding(): String? {
    return this[LC_CONTENT_ENCODING_HEADER_KEY]
}

/**
 * A missing header gives false because the elvis turns null into true before negation, "identity"
 * gives false, and any other value, such as "gzip" or "br", gives true.
 */
internal fun Map<String, String>.lcIsContentEncoded(): Boolean {
    return !(lcContentEncoding()?.equals(LC_IDENTITY_CONTENT_ENCODING, true) ?: true)
}

internal fun Map<String, String>.lcIsGZipped(): Boolean {
    return lcContentEncoding()?.equals(LC_GZIPPED_CONTENT_ENCODING, true) ?: false
}

internal fun Map<String, String>.lcApolloGQLQuery(): String? {
    return this[LC_APOLLO_GQL_QUERY_HEADER_KEY]
}

internal fun Map<String, String>.lcHasAcceptRangesHeader(): Boolean {
    return containsKey(LC_ACCEPT_RANGES_HEADER_KEY)
}

internal fun Map<String, String>.lcIsJsonContentType(): Boolean {
    return lcContentType()?.let {
        it.contains(LC_JSON_CONTENT_TYPE, true)
    } ?: false
}

internal fun Map<String, String>.lcIsEventStream(): Boolean {
    return lcContentType()?.let {
        it.contains(LC_EVENT_STREAM_CONTENT_TYPE, true)
    } ?: false
}
