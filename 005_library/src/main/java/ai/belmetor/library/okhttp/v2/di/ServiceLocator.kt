/*
 * Wires the OkHttp v2 network-log components. It builds a log repository whose GraphQL mapping
 * runs a legacy header-based Apollo mapper and then a body-based one, and an event repository that
 * is handed a provider for the log repository. The configuration, delegate provider and repository
 * provider are getters, so each read asks the external service locator again or creates a new
 * provider object. The two repositories are created through weakRetryLazy.
 */
package ai.belmetor.library.okhttp.v2.di

import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate
import ai.belmetor.library.okhttp.v2.NetworkLogOkHttpRepository
import ai.belmetor.library.okhttp.v2.NetworkLogOkHttpRepositoryImpl
import ai.belmetor.library.okhttp.v2.NetworkLogOkHttpRepositoryProvider
import ai.belmetor.library.okhttp.v2.OkHttpEventRepository
import ai.belmetor.library.okhttp.v2.OkHttpEventRepositoryImpl
import ai.belmetor.library.okhttp.v2.gql.ApolloGQLMapper
import ai.belmetor.library.okhttp.v2.gql.CompositeGqlMapper
import ai.belmetor.library.okhttp.v2.gql.LegacyApolloGQLMapper
import ai.belmetor.library.util.weakRetryLazy
import java.io.InputStream

internal object ServiceLocator {

    /**
     * Passed as the second argument of OkHttpEventRepositoryImpl; what this limit bounds is
     * decided there.
     */
    private const val MAX_EVENT_COUNT_PER_REQUEST = 50

    val repository: NetworkLogOkHttpRepository? by weakRetryLazy {
        // Mapper order matters: CompositeGqlMapper skips later mappers once one sets client id 1,
        // so a request matched by its Apollo header is never parsed from its body.
        NetworkLogOkHttpRepositoryImpl(
            NetworkInterceptionExternalServiceLocator.getNetworkLogProcessor(),
            CompositeGqlMapper(
                configurations = configurations,
                listOf(
                    LegacyApolloGQLMapper(),
                    ApolloGQLMapper(),
                ),
            ),
        )
    }

    /**
     * Each read creates a new provider instance.
     */
    val repositoryProvider: Provider<NetworkLogOkHttpRepository?>
        get() = NetworkLogOkHttpRepositoryProvider()

    val delegateProvider: Provider<NetworkInterceptorDelegate<InputStream, InputStream>?>
        get() = NetworkInterceptionExternalServiceLocator.getOkHttpDelegateProvider()

    val configurations: IBGNetworkInterceptionConfigurationProvider
        get() = NetworkInterceptionExternalServiceLocator.getConfigurationProvider()

    /**
     * Receives the provider, not the repository instance, together with the event limit.
     */
    val eventsRepository: OkHttpEventRepository? by weakRetryLazy {
        OkHttpEventRepositoryImpl(repositoryProvider, MAX_EVENT_COUNT_PER_REQUEST)
    }
}
