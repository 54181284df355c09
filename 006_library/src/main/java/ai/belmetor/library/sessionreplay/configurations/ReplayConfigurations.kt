package ai.belmetor.library.sessionreplay.configurations

/** Character limits of the session replay log types. */
internal interface ReplayConfigurations {
    fun getNetworkLogLimit(): Int

    fun getLogLimitForType(logType: String): Int
}
