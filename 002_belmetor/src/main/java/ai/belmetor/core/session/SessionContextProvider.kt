package ai.belmetor.core.session

/** Supplies the context of the current session, or null when there is none. */
fun interface SessionContextProvider {
    fun current(): SessionContext?
}
