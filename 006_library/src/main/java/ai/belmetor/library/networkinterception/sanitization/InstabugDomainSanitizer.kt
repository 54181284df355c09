/*
 * Acts only on builders with clientId 2, and only when the configured parameter set is non-empty.
 * The URL is kept for rewriting only if its host matches one of the domains, ignoring case. A
 * parse failure is reported, logged and leaves the URL unchanged. The query is then rebuilt from
 * scratch, keeping each parameter whose lowercased name is not in the lowercased configuration
 * set. The set is read from configuration again on each use rather than cached.
 */
package ai.belmetor.library.networkinterception.sanitization

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import android.net.Uri
import java.util.Locale

/**
 * Removes the configured query parameters from network logs of the SDK's own endpoints.
 *
 *  @param instabugDomains a Set of the SDK's own domains to filter.
 *  @param configurations a [IBGNetworkInterceptionConfigurationProvider] to get [IBGNetworkInterceptionConfigurationProvider.v2InstabugSanitizationQueryParams]
 *  */
internal class InstabugDomainSanitizer(
    private val instabugDomains: Set<String>,
    private val configurations: IBGNetworkInterceptionConfigurationProvider
) : Sanitizer<NetworkLogModel.Builder> {
	private fun getSanitizationQueryParams(): Set<String> =
        configurations.v2InstabugSanitizationQueryParams

    private fun applySanitization(
        builder: NetworkLogModel.Builder
    ) = builder.apply {
        val uri =
            try {
                Uri.parse(url).takeIf { it.hasInstabugDomain() }
            } catch (e: Throwable) {
                val invocationMessage: String? = null
                val errorMessage = invocationMessage.constructErrorMessage(e)
                InstabugCore.reportError(
                    e,
                    errorMessage
                )
                BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, e)
                null
            }

        // The url is reassigned only when a domain matched, so other hosts keep their original
        // string exactly.
        uri?.sanitize()?.let {
            this.url = it.toString()
        }
    }

    private fun Uri.sanitize(): Uri {
        // clearQuery drops every parameter first, so only the names re-added below survive. The
        // path and fragment are kept.
        val builder = buildUpon().clearQuery()

        val keywords = getSanitizationQueryParams()
            .map { it.lowercase(Locale.ROOT) }

        // queryParameterNames holds each name once, and getQueryParameter returns the first
        // decoded value. A kept repeated key such as a=1&a=2 therefore comes back as a=1 only,
        // re-encoded by appendQueryParameter.
        queryParameterNames.asSequence().filterNot {
            it.lowercase(Locale.ROOT) in keywords
        }.forEach { key ->
            val value = getQueryParameter(key)
            builder.appendQueryParameter(key, value)
        }

        return builder.build()
    }

    private fun Uri.hasInstabugDomain(): Boolean {
        instabugDomains.forEach {
            // A URL without a host has a null host, which never equals a domain, so such URLs are
            // left unchanged.
            if (host.equals(it, ignoreCase = true)) return true
        }

        return false
    }

    override fun sanitize(item: NetworkLogModel.Builder): NetworkLogModel.Builder {
        if (item.clientId == 2 && getSanitizationQueryParams().isNotEmpty()) {
            applySanitization(item)
        }
        return item
    }
}
