package ai.belmetor.core.transport.transmission

/** Decides whether, and after how long, a failed send is retried. */
interface RetryPolicy {
    fun shouldRetry(retryCount: Int): Boolean

    fun backoffMillis(retryCount: Int): Long
}
