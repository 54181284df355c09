package ai.belmetor.library.datahub

/** A store that logs are added to. */
interface LogStore<in T> {
    fun addLog(log: T)
}
