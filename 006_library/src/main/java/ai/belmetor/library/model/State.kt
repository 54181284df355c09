package ai.belmetor.library.model

/** The state of the app attached to a report. */
class State {
    private var instabugLog: String? = null
    private var networkLogs: String? = null

    /** The app token the report is sent with; null to use the settings' token. */
    var appToken: String? = null

    /** The report's tags, comma separated. */
    var tags: String? = null

    var userAttributes: HashMap<String, String>? = null

    var userData: String? = null

    /** The user events as a JSON array. */
    var userEvents: String? = null

    private val consoleLogs = ArrayList<ConsoleLog>()

    private val userSteps = ArrayList<UserStep>()

    fun appendConsoleLog(logs: List<ConsoleLog>) {
        consoleLogs.addAll(logs)
    }

    fun clearConsoleLogs() {
        consoleLogs.clear()
    }

    fun clearUserSteps() {
        userSteps.clear()
    }

    fun getInstabugLog(): String? = instabugLog

    fun setInstabugLog(instabugLog: String?): State {
        this.instabugLog = instabugLog
        return this
    }

    fun getNetworkLogs(): String? = networkLogs

    fun setNetworkLogs(networkLogs: String?): State {
        this.networkLogs = networkLogs
        return this
    }

    /** One keyed value of the state. */
    class StateItem<V>(val key: String?, val value: V)
}
