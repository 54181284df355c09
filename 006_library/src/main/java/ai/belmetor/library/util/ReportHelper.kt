package ai.belmetor.library.util

import ai.belmetor.library.sessionV3.providers.UserInfoProviderImpl

/** Report contents drawn from the SDK's stores. */
internal object ReportHelper {
    /** The user's cached attributes with [attributes] appended; on a shared key the given value wins. */
    @JvmStatic
    fun getUserAppendedAttributes(attributes: HashMap<String, String>): HashMap<String, String> =
        HashMap(UserInfoProviderImpl().getUserAttributes().getMap()).apply { putAll(attributes) }
}
