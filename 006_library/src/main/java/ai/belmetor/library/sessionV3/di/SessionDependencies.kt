/*
 * Wires the v3 session objects as singletons, most of them lazy, so each is built on first use and
 * shared after that. One cache manager instance backs the batch manager, the syncer and the sync
 * job, so the sessions one of them batches are the ones the others read and delete. The syncer
 * receives getNetworkManager as a function and calls it when it needs a network manager, rather
 * than holding one.
 */
package ai.belmetor.library.sessionV3.di

import ai.belmetor.library.InstabugNetworkJob
import ai.belmetor.library.networkv2.INetworkManager
import ai.belmetor.library.networkv2.NetworkManager
import ai.belmetor.library.sessionV3.cache.SessionCacheManager
import ai.belmetor.library.sessionV3.cache.SessionCacheManagerImpl
import ai.belmetor.library.sessionV3.configurations.SessionCrashesConfigurations
import ai.belmetor.library.sessionV3.configurations.SessionCrashesConfigurationsImpl
import ai.belmetor.library.sessionV3.providers.AppBackgroundStateProvider
import ai.belmetor.library.sessionV3.providers.BackgroundStateProvider
import ai.belmetor.library.sessionV3.sync.SessionBatchManager
import ai.belmetor.library.sessionV3.sync.SessionBatchManagerImpl
import ai.belmetor.library.sessionV3.sync.SessionSyncer
import ai.belmetor.library.sessionV3.sync.SessionSyncerImpl
import ai.belmetor.library.sessionV3.sync.V3SessionSyncJob
import ai.belmetor.library.util.threading.ReturnableSingleThreadExecutor

/** The v3 sessions' shared objects: their executor, configurations, cache, batching and sync. */
internal object SessionDependencies {
    /** The one thread the v3 session events, batching and rating detection run on. */
    val executor: ReturnableSingleThreadExecutor by lazy { ReturnableSingleThreadExecutor("IBG-v3-sessions") }

    /**
     * A getter, not a stored field: each read returns the SessionCrashesConfigurationsImpl object.
     */
    val configurations: SessionCrashesConfigurations
        get() = SessionCrashesConfigurationsImpl

    /**
     * Also a getter: each read returns the AppBackgroundStateProvider object.
     */
    val backgroundStateProvider: BackgroundStateProvider
        get() = AppBackgroundStateProvider

    /**
     * Private and lazy: built by whichever of batchManager, syncer, networkJob or cacheManager()
     * is used first, and the same instance after that.
     */
    private val cacheManager: SessionCacheManager by lazy { SessionCacheManagerImpl() }

    val batchManager: SessionBatchManager by lazy { SessionBatchManagerImpl(cacheManager) }

    /**
     * Takes a function reference, so the syncer gets a network manager only when it calls it.
     */
    private val syncer: SessionSyncer by lazy { SessionSyncerImpl(::getNetworkManager, cacheManager, configurations) }

    /**
     * Shares the cache manager and syncer above, so the sessions the job reads as batched are the
     * ones the syncer deletes on success.
     */
    val networkJob: InstabugNetworkJob by lazy { V3SessionSyncJob(cacheManager, syncer) }

    /**
     * Each call builds a new NetworkManager.
     */
    fun getNetworkManager(): INetworkManager = NetworkManager()

    /**
     * Gives callers outside this object the private lazy cache manager; the first call builds it.
     */
    fun cacheManager(): SessionCacheManager = cacheManager
}
