package ai.belmetor.library.util

/** Runs a task unless another ran less than [intervalMillis] ago; that call is dropped. */
class TaskDebouncer(private val intervalMillis: Long) {
    private var lastRunMillis: Long? = null

    @Synchronized
    fun debounce(task: Runnable) {
        val now = TimeUtils.currentTimeMillis()
        lastRunMillis?.let { if (now - it < intervalMillis) return }
        lastRunMillis = now
        task.run()
    }
}
