package ai.belmetor.library.sessionreplay

/** Passes session replay's enablement changes on to its listeners. */
internal interface EnablementObservable : EnablementListener {
    fun addListener(listener: EnablementListener)

    fun notifyEnabledChanged(isEnabled: Boolean)

    override fun onEnablementChanged(isEnabled: Boolean) = notifyEnabledChanged(isEnabled)
}
