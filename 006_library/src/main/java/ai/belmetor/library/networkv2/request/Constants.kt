package ai.belmetor.library.networkv2.request

import ai.belmetor.library.networkv2.utils.IBGDomainProvider

object Constants {
    /** The base of the SDK's endpoints, on the SDK's domain. */
    @JvmStatic
    val BASE_URL: String
        get() = "https://${IBGDomainProvider.getInstabugDomain()}/api/sdk/v3"
}
