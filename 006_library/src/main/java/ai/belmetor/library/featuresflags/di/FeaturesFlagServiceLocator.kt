/*
 * Builds the feature-flag objects on first request and returns the same instance while it is still
 * reachable. Each getter looks up a weak reference stored under the KClass string of the interface
 * it returns. Only when that reference is missing or cleared does it construct a new object and
 * store it. The getters call each other to wire dependencies: the configs handler needs the
 * provider and the manager, and the manager needs the provider, the DB cache and the ordered
 * executor. The getters are synchronized on this object, so a getter can call another one under
 * the same lock.
 */
package ai.belmetor.library.featuresflags.di

import ai.belmetor.library.featuresflags.caching.FeatureFlagsCache
import ai.belmetor.library.featuresflags.caching.FeatureFlagsDbCache
import ai.belmetor.library.featuresflags.configs.CorePrefFeatureFlagsConfigsProvider
import ai.belmetor.library.featuresflags.configs.FeatureFlagsConfigs
import ai.belmetor.library.featuresflags.configs.FeatureFlagsConfigsProvider
import ai.belmetor.library.featuresflags.configs.FeatureFlagsConfigsUpdater
import ai.belmetor.library.featuresflags.managers.FeatureFlagsManager
import ai.belmetor.library.featuresflags.managers.FeatureFlagsManagerImpl
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.library.util.threading.PoolProvider

import androidx.annotation.VisibleForTesting

import java.lang.ref.WeakReference

/**
 * Service locator for FF module
 */
object FeaturesFlagServiceLocator {

    // Map key is the KClass string of the requested type
    private val featureFlagObjectMap = mutableMapOf<String, WeakReference<Any>>()

    /**
     * Handler for FF configs, built on the configs provider and the FF manager
     */
    @JvmStatic
    @Synchronized
    fun getFeaturesFlagsConfigsHandler(): FeatureFlagsConfigs =
        getIfKeyRefExist(FeatureFlagsConfigs::class.toString()) as FeatureFlagsConfigs?
            ?: FeatureFlagsConfigsUpdater(
                getFeaturesFlagsConfigsProvider(),
                getFeatureFlagsManager()
            ).also { saveRefValues(FeatureFlagsConfigs::class.toString(), it) }

    /**
     * Provider exposing FF configs
     */
    @JvmStatic
    @Synchronized
    internal fun getFeaturesFlagsConfigsProvider(): FeatureFlagsConfigsProvider =
        getIfKeyRefExist(FeatureFlagsConfigsProvider::class.toString()) as FeatureFlagsConfigsProvider?
            ?: CorePrefFeatureFlagsConfigsProvider().also {
                saveRefValues(
                    FeatureFlagsConfigsProvider::class.toString(),
                    it
                )
            }

    /**
     * Manager for FeaturesFlags DB
     */
    @JvmStatic
    @Synchronized
    fun getFeaturesFlagDBManager(): FeatureFlagsCache =
        getIfKeyRefExist(FeatureFlagsCache::class.toString()) as FeatureFlagsDbCache?
            ?: FeatureFlagsDbCache(
                getAndInitializeDBManager()
            ).also { saveRefValues(FeatureFlagsCache::class.toString(), it) }

    /**
     * Manager for FeaturesFlags Core functionality
     */
    @JvmStatic
    @Synchronized
    fun getFeatureFlagsManager(): FeatureFlagsManager =
        getIfKeyRefExist(FeatureFlagsManager::class.toString()) as FeatureFlagsManager?
            ?: FeatureFlagsManagerImpl(
                getFeaturesFlagsConfigsProvider(),
                getFeaturesFlagDBManager(),
                PoolProvider.getInstance().orderedExecutor
            ).also { saveRefValues(FeatureFlagsManager::class.toString(), it) }

    /**
     * Any exception from IBGDbManager.getInstance() becomes null here, so FeatureFlagsDbCache is
     * then built with a null manager.
     */
    private fun getAndInitializeDBManager(): IBGDbManager? {
        return try {
            IBGDbManager.getInstance()
        } catch (ignored: Exception) {
            null
        }
    }

    /**
     * Only a weak reference is kept, so once no caller holds the instance the garbage collector
     * can clear it, and the next getter call builds a fresh one.
     */
    private fun saveRefValues(ref: String, value: Any) {
        featureFlagObjectMap[ref] = WeakReference(value)
    }

    private fun getIfKeyRefExist(keyRef: String): Any? = featureFlagObjectMap[keyRef]?.get()

    /**
     * Drops all stored references so each getter builds new instances on its next call; objects
     * already handed out stay with their holders.
     */
    @VisibleForTesting
    fun reset() {
        featureFlagObjectMap.clear()
    }
}
