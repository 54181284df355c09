package ai.belmetor.library.apichecker

import ai.belmetor.library.Belmetor
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.PoolProvider

/** Runs a public API's work only while the SDK is built and enabled; otherwise logs that it was skipped. */
internal object APIChecker {
    private const val TAG = "BELMETOR-Core"

    private fun isAllowed(apiName: String): Boolean =
        Belmetor.isEnabled().also { allowed ->
            if (!allowed) BelmetorSDKLogger.e(TAG, "$apiName was called while the SDK is not built or disabled; ignored.")
        }

    /** Runs [block] off the caller's thread, in call order; its failure is logged, never thrown. */
    @JvmStatic
    fun checkAndRunInExecutor(apiName: String, block: () -> Unit) {
        if (!isAllowed(apiName)) return
        PoolProvider.postOrderedIOTask(EXECUTION_KEY) {
            runCatching(block).onFailure { BelmetorSDKLogger.e(TAG, "$apiName failed: ${it.message}", it) }
        }
    }

    /** Runs [block] on the caller's thread; its failure reaches the caller. */
    @JvmStatic
    fun checkAndRunOrThrow(apiName: String, block: () -> Unit) {
        if (isAllowed(apiName)) block()
    }

    private const val EXECUTION_KEY = "API-executor"
}
