package ai.belmetor.library.sessionreplay.configurations

/** Whether the process is still in its cold launch. */
internal interface ColdLaunchProvider {
    fun isColdLaunch(): Boolean

    fun setColdLaunch(coldLaunch: Boolean)
}
