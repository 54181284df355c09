package ai.belmetor.library.networkinterception.delegate.validate

/**
 * Contract that all request and response body validators should obey in order to be able to
 * validate requests and responses to be passed to Belmetor NetworkLog Interceptors
 */
interface BodyValidator {

    /**
     * Validates whether a request/response is to be passed down to Belmetor.
     * @return [Pair] of [Boolean] to be validated, and error message explaining reason of failure
     */
    fun validate(headers: Map<String, String>, contentLength: Long): Pair<Boolean, String?>
}
