package ai.belmetor.library.tokenmapping

import ai.belmetor.library.networkv2.request.AppTokenProvider
import ai.belmetor.library.settings.SettingsManager

/** The token of the mapped-token request: the app token given at build, never a mapped one. */
internal class MappedTokenProvider : AppTokenProvider {
    override fun getAppToken(): String? = SettingsManager.getInstance().appToken
}
