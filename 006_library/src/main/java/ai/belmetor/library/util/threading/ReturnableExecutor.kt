package ai.belmetor.library.util.threading

import ai.belmetor.library.apichecker.ReturnableRunnable

/** An executor that can also run a task and hand back its result. */
interface ReturnableExecutor {
    fun <T> executeAndGet(runnable: ReturnableRunnable<T>?): T?

    fun execute(runnable: Runnable)
}
