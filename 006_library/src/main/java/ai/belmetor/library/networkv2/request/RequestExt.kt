/*
 * Extension helpers for Request: picking the app token a builder supplies and timestamping
 * bug-report requests.
 */
package ai.belmetor.library.networkv2.request

import ai.belmetor.library.model.State
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tokenmapping.TokenMappingServiceLocator
import ai.belmetor.library.util.InstabugDateFormatter

private const val KEY_DELAY_REPORTED_AT = "connection_delay_reported_at"

fun Request.Builder.getTokenFromState(state: State?) = apply {
    // Resolved once, not per call: the state's token; else SettingsManager's if state exists; else
    // the token-mapping default when state is null.
    val token = if (state?.appToken != null) {
        state.appToken
    } else if (state != null && state.appToken == null) {
        SettingsManager.getInstance().appToken
    } else {
        TokenMappingServiceLocator.getTokenMappingConfigs().availableAppToken
    }

    this.tokenProvider(
        object : AppTokenProvider {
            override fun getAppToken(): String? = token
        }
    )
}

fun Request.updateDelayedReportedAt(): Request {
    // Only the exact "/bugs" endpoint is stamped, with current UTC milliseconds; others return the
    // same instance.
    if (this.isReportBugRequest()) {
        return this.builder().addParameter(RequestParameter(KEY_DELAY_REPORTED_AT, InstabugDateFormatter.getCurrentUTCTimeStampInMiliSeconds())).build()
    }

    return this
}

fun Request.isReportBugRequest(): Boolean {
    return endpoint == "/bugs"
}
