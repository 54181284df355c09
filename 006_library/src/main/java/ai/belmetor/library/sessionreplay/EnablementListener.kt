package ai.belmetor.library.sessionreplay

/** Told when session replay gets enabled or disabled. */
internal fun interface EnablementListener {
    fun onEnablementChanged(isEnabled: Boolean)
}
