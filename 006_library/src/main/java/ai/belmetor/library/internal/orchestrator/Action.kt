package ai.belmetor.library.internal.orchestrator

/** A unit of work the orchestrator runs. */
fun interface Action {
    fun run()
}
