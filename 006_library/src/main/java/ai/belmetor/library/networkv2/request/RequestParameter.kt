package ai.belmetor.library.networkv2.request

/** A named value of a request: a parameter (query, JSON key or form part) or a header. */
data class RequestParameter<T>(val key: String, val value: T)
