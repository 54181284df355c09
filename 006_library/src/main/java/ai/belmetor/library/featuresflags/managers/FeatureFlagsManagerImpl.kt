/*
 * Runs feature-flag writes and reads against the DB cache as tasks on the shared executor, all
 * queued under one tag. Each task reads the mode from the configs provider when it runs, not when
 * it is queued. Except for clearing, a task skips its work with a warning while the mode is
 * DISABLED. Adds are validated and trimmed before insert, and each add that inserts rows, and each
 * sync, then trims the store to the configured limit. Only the percentage query waits for its
 * result; the other calls return once the task is queued.
 */
package ai.belmetor.library.featuresflags.managers

import ai.belmetor.library.featuresflags.caching.FeatureFlagsCache
import ai.belmetor.library.featuresflags.configs.FeatureFlagsConfigsProvider
import ai.belmetor.library.featuresflags.constants.FFMode
import ai.belmetor.library.featuresflags.model.BelmetorFeatureFlag
import ai.belmetor.library.util.extenstions.logWarning
import ai.belmetor.library.util.threading.OrderedExecutorService

/**
 * Implementation of FeatureFlagsManager
 *
 * @param configsProvider providing FF configs
 * @param dbManager DB cache for FF
 * @param executor EXECUTOR for FF manager
 */
internal class FeatureFlagsManagerImpl(
    private val configsProvider: FeatureFlagsConfigsProvider,
    private val dbManager: FeatureFlagsCache,
    private val executor: OrderedExecutorService
) : FeatureFlagsManager {

    override fun addFlags(vararg belmetorFeatureFlags: BelmetorFeatureFlag) {
        executor.execute(EXECUTOR_TAG) {
            addFlagsTask(belmetorFeatureFlags)
        }
    }

    override fun removeFlags(vararg featuresFlags: String) {
        executor.execute(EXECUTOR_TAG) {
            removeFlagsTask(featuresFlags)
        }
    }

    override fun clearFlags() {
        executor.execute(EXECUTOR_TAG) {
            clearFlagsTask()
        }
    }

    /**
     * Blocks the calling thread until the queued query has run, so it returns the cache's list, or
     * null when the mode is DISABLED.
     */
    override fun getFlagsForPercentage(percentage: Float): List<BelmetorFeatureFlag>? =
        executor.submit(EXECUTOR_TAG) {
            getFlagsByPercentageTask(percentage)
        }.get()

    /**
     * Trims the stored flags to the configured store limit
     */
    override fun syncFlags() {
        executor.execute(EXECUTOR_TAG) {
            trimStoreTask()
        }
    }

    private fun addFlagsTask(belmetorFeatureFlags: Array<out BelmetorFeatureFlag>) {
        if (configsProvider.mode != FFMode.DISABLED) {
            val flags2BeAdded = mutableListOf<BelmetorFeatureFlag>()
            val charLimit = configsProvider.charLimit
            // toSet() drops flags that are equal in every field. Lengths are checked on trimmed
            // text, and a null value counts as length 0. With a charLimit of 5, key " abc " passes
            // as 3 characters, while a 6-character value rejects the whole flag.
            belmetorFeatureFlags.toSet().forEach { belmetorFeatureFlag ->
                if (belmetorFeatureFlag.key.trim().length > charLimit ||
                    belmetorFeatureFlag.value?.trim()?.length ?: 0 > charLimit
                ) {
                    java.lang.String.format(
                        ASSERTION_MESSAGE,
                        belmetorFeatureFlag.key,
                        charLimit
                    ).logWarning()
                } else {
                    // The blank-key check runs only after the length check, so a blank key logs
                    // this message rather than the limit message.
                    if (belmetorFeatureFlag.key.trim().isEmpty()) {
                        ASSERTION_ADDITION_EMPTY_MESSAGE.logWarning()
                    } else {
                        flags2BeAdded.add(belmetorFeatureFlag.copy(key = belmetorFeatureFlag.key.trim(), value = belmetorFeatureFlag.value?.trim()))
                    }
                }
            }
            if (flags2BeAdded.size > 0) {
                // A key given twice (also " a " and "a") is inserted once, with its last value.
                dbManager.insertFlags(*flags2BeAdded.associateBy { it.key }.values.toTypedArray())
                // Trims right after inserting, so the new rows count against storeLimit in the
                // same task.
                dbManager.trimToLimit(configsProvider.storeLimit)
            }
        } else {
            FF_MODE_ASSERTION_MESSAGE.logWarning()
        }
    }

    private fun removeFlagsTask(featuresFlags: Array<out String>): Unit =
        if (configsProvider.mode != FFMode.DISABLED) {
            // Keys are trimmed to match the trimmed keys that addFlagsTask writes.
            dbManager.insertFlagList(
                featuresFlags
                    .map { it.trim() }
                    .toMutableList()
            )
        } else {
            FF_MODE_ASSERTION_MESSAGE.logWarning()
        }

    // Clears in every mode: the features response's mode 0 stores DISABLED and then clears.
    private fun clearFlagsTask() = dbManager.deleteAll()

    private fun getFlagsByPercentageTask(percentage: Float): List<BelmetorFeatureFlag>? =
        if (configsProvider.mode != FFMode.DISABLED) {
            dbManager.getFlagsForPercentage(percentage)
        } else {
            FF_MODE_ASSERTION_MESSAGE.logWarning()
            null
        }

    private fun trimStoreTask() {
        if (configsProvider.mode != FFMode.DISABLED) {
            dbManager.trimToLimit(configsProvider.storeLimit)
        } else {
            FF_MODE_ASSERTION_MESSAGE.logWarning()
        }
    }

    companion object {

        /**
         * All tasks here use this tag, so every one of them goes through the executor under the
         * same tag.
         */
        private const val EXECUTOR_TAG = "ff_executor"

        private const val FF_MODE_ASSERTION_MESSAGE = "Feature flags mode is disabled from BE"

        /**
         * Filled with the flag's key and the char limit in use.
         */
        private const val ASSERTION_MESSAGE =
            "Feature Flag %1s wasn\u2019t added. Max allowed key/value characters limit is %d characters."

        private const val ASSERTION_ADDITION_EMPTY_MESSAGE = "Feature Flag with empty key wasn\u2019t added."
    }
}
