package ai.belmetor.library.util.collections

/** `key=value` pairs joined by `&`, taken as they are (no encoding). */
internal fun Map<String, String>.toQueryString(): String =
    entries.joinToString("&") { "${it.key}=${it.value}" }
