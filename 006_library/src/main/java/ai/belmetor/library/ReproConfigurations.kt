package ai.belmetor.library

/** An object that holds repro configurations, like issue modes. */
public class ReproConfigurations
/**
 * Holds one mode per simple issue type, keyed by IssueType value. The modesMap getter returns a
 * copy, so a map read earlier does not reflect later amendIssueMode calls.
 */
private constructor(private val internalModesMap: MutableMap<Int, Int>) {

    /** The current modes for specific issue types */
    public val modesMap: Map<Int, Int>
        get() = internalModesMap.toMap()

    /**
     * Sets the chosen repro mode for the given issue type. This also replaces the current mode of
     * any type that is associated with it.
     *
     * For example, when setting [IssueType.Crash], it also controls the [IssueType.Fatal] and
     * [IssueType.NonFatal]. When settings [IssueType.All], it also controls all the simple and high
     * level types.
     */
    public fun amendIssueMode(@IssueType type: Int, @ReproMode mode: Int) {
        IssueModes.applyIssueMode(
            modesMap = internalModesMap,
            type = type,
            mode = mode
        )
    }

    /** Builds the [ReproConfigurations] object with given configs. */
    public class Builder {
        /**
         * Starts from the defaults, so every simple type already has a key that applyIssueMode can
         * overwrite.
         */
        private val modesMap = IssueModes.defaultModes.toMutableMap()

        /*              Setters                */

        /**
         * Sets the chosen repro mode for the given issue type. This also replaces the current mode of
         * any type that is associated with it.
         *
         * For example, when setting [IssueType.Crash], it also controls the [IssueType.Fatal] and
         * [IssueType.NonFatal]. When settings [IssueType.All], it also controls all the simple and high
         * level types.
         *
         * @return this
         */
        public fun setIssueMode(@IssueType type: Int, @ReproMode mode: Int): Builder = apply {
            IssueModes.applyIssueMode(
                modesMap = modesMap,
                type = type,
                mode = mode
            )
        }

        /**
         * Builds the [ReproConfigurations] object with the set configs.
         *
         * @return an instance of [ReproConfigurations] with current repro modes configs
         */
        public fun build(): ReproConfigurations = ReproConfigurations(modesMap)
    }

    /** Creates a default reproConfigurations object with default configs. */
    internal object ReproConfigurationsFactory {
        /**
         * Each call copies the defaults, so amending the result never changes defaultModes.
         */
        @JvmStatic
        fun createDefault(): ReproConfigurations =
            ReproConfigurations(
                IssueModes.defaultModes.toMutableMap()
            )
    }

    /**
     * Contains initializers and helpers for repro modes. An object that holds defaults and
     * initializers for issue modes.
     */
    private object IssueModes {

        /** All the issue types that are available */
        private val allModes: Set<Int> by lazy {
            // All covers the five crash types plus Bug and SessionReplay, seven keys in total.
            setOf(
                IssueType.Bug,
                IssueType.SessionReplay,
                IssueType.Fatal,
                IssueType.NonFatal,
                IssueType.ANR,
                IssueType.AppHang,
                IssueType.ForceRestart
            )
        }

        /** All the issue types that stand for any kind of crash */
        private val crashModes: Set<Int> by lazy {
            setOf(
                IssueType.Fatal,
                IssueType.NonFatal,
                IssueType.ANR,
                IssueType.AppHang,
                IssueType.ForceRestart
            )
        }

        /** The default repro modes of the regular issue types */
        @JvmStatic
        val defaultModes: Map<Int, Int> =
            mapOf(
                IssueType.Bug to ReproMode.EnableWithScreenshots,
                IssueType.SessionReplay to ReproMode.EnableWithScreenshots,
                IssueType.Fatal to ReproMode.EnableWithNoScreenshots,
                IssueType.NonFatal to ReproMode.EnableWithNoScreenshots,
                IssueType.ANR to ReproMode.EnableWithNoScreenshots,
                IssueType.AppHang to ReproMode.EnableWithNoScreenshots,
                IssueType.ForceRestart to ReproMode.EnableWithNoScreenshots
            )

        /**
         * Creates a modes sequence, a sequence of issue types that will be affected by the call to set
         * the issue type's repro mode.
         *
         * For example, to set [IssueType.Crash] is equal to set other repro configurations under
         * [IssueType.Fatal] and [IssueType.NonFatal].
         */
        private fun createIssueModesSeq(type: Int): Set<Int> {
            return when (type) {
                // Crash and AllCrashes expand to the same five crash types, ANR, AppHang and
                // ForceRestart included.
                IssueType.Crash -> crashModes
                IssueType.All -> allModes
                IssueType.AllCrashes -> crashModes
                else -> setOf(type)
            }
        }

        /**
         * Applies the chosen issue type and mode to the current map.
         *
         * @param modesMap the current repro modes map
         * @param type the targeted issue type to change its behaviour
         * @param mode the new mode of the [type] issue type
         */
        fun applyIssueMode(
            modesMap: MutableMap<Int, Int>,
            type: Int,
            mode: Int
        ) {
            modesMap.apply {
                // Only types that already have a key are changed. An unknown single type, or a
                // group type with no key of its own, is silently ignored.
                val modes = createIssueModesSeq(type).filter { containsKey(it) }
                // Example: applying AllCrashes with Disable on the defaults sets Fatal, NonFatal,
                // ANR, AppHang and ForceRestart to 0, while Bug and SessionReplay keep 3.
                putAll(modes.associateWith { mode })
            }
        }
    }
}
