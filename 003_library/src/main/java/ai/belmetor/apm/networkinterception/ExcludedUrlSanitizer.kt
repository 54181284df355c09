package ai.belmetor.apm.networkinterception

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.library.networkinterception.ExternalNetworkInterceptionConfig
import ai.belmetor.library.sanitize.Sanitizer

/** Drops APM logs of the URLs the app excluded from capture ([ExternalNetworkInterceptionConfig]). */
internal class ExcludedUrlSanitizer : Sanitizer<APMNetworkLog> {
    override fun sanitize(item: APMNetworkLog): APMNetworkLog? =
        item.takeUnless { ExternalNetworkInterceptionConfig.isUrlExcluded(it.url.orEmpty()) }
}
