package ai.belmetor.library.rx

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.util.BelmetorSDKLogger

import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer

/**
 * Reports Rx exceptions that could not be delivered via onError as SDK non-fatals.
 */
internal class UndeliverableExceptionReporter : Consumer<Throwable> {

    /**
     * Unwraps [UndeliverableException] to retrieve the underlying cause exception.
     *
     * @param throwable the received throwable, which may be [UndeliverableException]
     * @return the cause if [throwable] is [UndeliverableException] and has one, otherwise [throwable] itself
     */
    private fun unwrap(throwable: Throwable): Throwable =
        (throwable as? UndeliverableException)?.cause ?: throwable

    /**
     * Builds a human-readable message describing the undeliverable exception,
     * including its simple class name and message if available.
     *
     * @param cause the unwrapped exception to describe
     * @return a formatted error message string
     */
    private fun buildMessage(cause: Throwable): String =
        "Undeliverable exception received via onError: ${cause.javaClass.simpleName}" +
            (cause.message?.let { " - $it" } ?: "")

    /**
     * Reports the unwrapped cause of [throwable] as a non-fatal to the SDK diagnostics;
     * a failure while reporting is only logged.
     */
    override fun accept(throwable: Throwable) {
        // Both unwrapping and reporting stay inside the try, so a failure in either never escapes
        // accept.
        try {
            val cause = unwrap(throwable)
            // The message comes from the unwrapped cause, so it names the inner exception's class.
            IBGDiagnostics.reportNonFatal(cause, buildMessage(cause))
        } catch (innerException: Throwable) {
            // When this branch runs, the original throwable is not reported anywhere. Only this
            // verbose line remains.
            BelmetorSDKLogger.v(TAG, "Failed to report Rx undeliverable exception: ${innerException.message}")
        }
    }

    private companion object {
        private const val TAG = "BELMETOR-Core"
    }
}
