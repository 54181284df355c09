package ai.belmetor.core.datahub

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import org.json.JSONObject

/**
 * Subscriber to the remote-config 'data_hub' section.
 *
 * Emits a [DataHubConfig] and nothing else.
 * No file I/O, no construction of storage, only parsing + validating.
 *
 * Resolution order:
 *  - Before any resolution: [BECeiling.DEFAULT]: pure baked defaults
 *  - [ResolvedConfig.remoteConfig] non-null: [parseCeiling]: per-key defensive fallback when a key is unparseable or non-positive.
 *  - [ResolvedConfig.remoteConfig] null: the prior ceiling is kept.
 *
 * [DataHubConfig.validate] safety net: if the resulting snapshot is invalid, the streaming overflow
 * threshold is clamped to the streaming quota.
 */
class DataHubConfigurator : Configurator<DataHubConfig> {
    /**
     * Parsed remote-config 'data_hub' section, typed. Single source of truth for the configurator:
     * [parseCeiling] produces a value and [current] projects [DataHubConfig] from the same value.
     */
    internal data class BECeiling(
        /** Streaming quota in uncompressed bytes. Remote key: streaming_quota_uncompressed_bytes. */
        val streamingQuotaBytes: Long,
        /** Streaming overflow threshold in uncompressed bytes. Remote key: streaming_overflow_threshold_uncompressed_bytes. */
        val streamingOverflowThresholdBytes: Long,
        /** Telemetry entry count quota. Remote key: telemetry_quota_count. */
        val telemetryQuotaCount: Int,
        /** hub submit queue capacity. Remote key: submit_queue_capacity (internal magic numbers section). */
        val submitQueueCapacity: Int,
        /** Per-type tombstone partition policy, keyed by entry-type name. Remote key: tombstone_policies. */
        val perTypeTombstonePolicies: Map<String, 
        TombstonePartitionPolicy>,
    ) {
        /**
         * Default quota is 2048 * 1024 = 2,097,152 bytes, and the 500,000-byte overflow threshold
         * sits below it.
         */
        companion object {
            /**
             * Baked defaults: used until a remote config arrives and as the per-key fallback when parsing.
             */
            @JvmStatic
            val DEFAULT = BECeiling(
                streamingQuotaBytes = 2048L * 1024,
                streamingOverflowThresholdBytes = 500_000L,
                telemetryQuotaCount = 500,
                submitQueueCapacity = 2048,
                // SDK defaults for the six orchestrated types (capacity, retained batches).
                perTypeTombstonePolicies = mapOf(
                    "NAVIGATION" to TombstonePartitionPolicy(200, 5),
                    "INTERACTION" to TombstonePartitionPolicy(200, 5),
                    "LIFECYCLE" to TombstonePartitionPolicy(100, 5),
                    "NETWORK" to TombstonePartitionPolicy(300, 6),
                    "CONSOLE_LOG" to TombstonePartitionPolicy(300, 6),
                    "BELMETOR_LOG" to TombstonePartitionPolicy(300, 6),
                ),
            )
        }
    }

    // Last resolved ceiling; kept as is when a resolution carries no remote config.
    private var ceiling: BECeiling = BECeiling.DEFAULT
    /**
     * Written under the lock in resolve and read lock-free through current, so readers must see
     * each new snapshot as soon as it is published.
     */
    @Volatile
    private var currentConfig: DataHubConfig = buildConfig(ceiling)

    /**
     * Readers get the last published snapshot without taking the lock.
     */
    override val current: DataHubConfig get() = currentConfig

    /**
     * Serialises resolutions so that updating ceiling and rebuilding currentConfig cannot
     * interleave between threads.
     */
    @Synchronized
    override fun resolve(config: ResolvedConfig) {
        // An absent remote config keeps the prior ceiling. A remote config without a 'data_hub'
        // section falls back to the baked BECeiling.DEFAULT; malformed/non-positive keys fall back
        // per key inside parseCeiling.
        config.remoteConfig()?.let { ceiling = parseCeiling(it.optJSONObject("data_hub")) }
        // Rebuilt even when the remote config is absent, so current always reflects the kept
        // ceiling.
        currentConfig = buildConfig(ceiling)
    }

    /** Build [DataHubConfig] from a [BECeiling], clamping the overflow threshold to the quota if [validate] fails. */
    private fun buildConfig(c: BECeiling): DataHubConfig {
        val built = c.toDataHubConfig()
        // An empty result from validate means the snapshot is accepted unchanged.
        if (built.validate().isEmpty()) return built
        // Only the threshold is adjusted, and the clamped copy is returned without validating
        // again. Example: a remote threshold of 3,000,000 with the default quota of 2,097,152
        // becomes 2,097,152.
        return c.copy(
            streamingOverflowThresholdBytes = minOf(c.streamingOverflowThresholdBytes, c.streamingQuotaBytes),
        ).toDataHubConfig()
    }

    private fun BECeiling.toDataHubConfig() = DataHubConfig(
        streamingQuotaBytes = streamingQuotaBytes,
        telemetryQuotaCount = telemetryQuotaCount,
        streamingOverflowThresholdBytes = streamingOverflowThresholdBytes,
        perTypeTombstonePolicies = perTypeTombstonePolicies,
        submitQueueCapacity = submitQueueCapacity,
    )

    // ── remote-config parsing (baked-defaults fallback) ────────────────

    /**
     * Parses the 'data_hub' section; each key falls back to its baked default when missing or non-positive.
     * A null section yields the baked defaults.
     */
    private fun parseCeiling(section: JSONObject?): BECeiling {
        // A present remote config without a 'data_hub' section resets every key to the baked
        // defaults and discards the earlier remote values.
        if (section == null) return BECeiling.DEFAULT
        // `submit_queue_capacity` is declared in the `internal_magic_numbers` sub-dict.
        val internal = section.optJSONObject("internal_magic_numbers")
        // Keys fall back independently, so a remote threshold can end up above a defaulted quota;
        // buildConfig clamps that case. A missing internal_magic_numbers object is null, and the
        // nullable receiver of optPositiveInt turns that into the default.
        return BECeiling(
            streamingQuotaBytes = section.optPositiveLong(
                "streaming_quota_uncompressed_bytes",
                BECeiling.DEFAULT.streamingQuotaBytes,
            ),
            streamingOverflowThresholdBytes = section.optPositiveLong(
                "streaming_overflow_threshold_uncompressed_bytes",
                BECeiling.DEFAULT.streamingOverflowThresholdBytes,
            ),
            telemetryQuotaCount = section.optPositiveInt("telemetry_quota_count", BECeiling.DEFAULT.telemetryQuotaCount),
            submitQueueCapacity = internal.optPositiveInt("submit_queue_capacity", BECeiling.DEFAULT.submitQueueCapacity),
            perTypeTombstonePolicies = parseTombstonePolicies(section.optJSONObject("tombstone_policies")),
        )
    }

    /**
     * Overlays the remote per-type policies on the defaults. Unknown wire keys and non-object
     * entries are skipped.
     */
    private fun parseTombstonePolicies(node: JSONObject?): MutableMap<String, 
    TombstonePartitionPolicy> {
        // The copy starts with all six default types. Types the remote config omits or rejects
        // keep their default policy, so the result always has all six keys.
        val defaults = BECeiling.DEFAULT.perTypeTombstonePolicies
        // A missing field reads as -1; TombstonePartitionPolicy rejects invalid values with
        // IllegalArgumentException, in which case the type keeps its default entry.
        return defaults.toMutableMap().apply {
            // A null node leaves the defaults as they are. Wire keys not in wireKeyToType are
            // ignored.
            node?.keys()?.forEach { wireKey ->
                val type = wireKeyToType[wireKey] ?: return@forEach
                val policy = node.optJSONObject(wireKey) ?: return@forEach
                // Any field that is missing or not numeric becomes -1 and never reaches a stored
                // policy.
                val capacity = policy.optInt("capacity", -1)
                val retained = policy.optInt("retained_batches", -1)
                try {
                    put(type, TombstonePartitionPolicy(capacity, retained))
                } catch (_: IllegalArgumentException) { /* leave the defaults entry untouched */ }
            }
        }
    }

    /** int value for [key], falling back to [default] when the key is missing, unparseable, or non-positive. */
    private fun JSONObject?.optPositiveInt(key: String, default: Int): Int {
        // optInt returns the default for a missing or non-numeric value. Zero or a negative value
        // also falls back, for example 0 gives 2048 for submit_queue_capacity.
        val raw = this?.optInt(key, default) ?: default
        return if (raw > 0) raw else default
    }

    /** long value for [key], falling back to [default] when the key is missing, unparseable, or non-positive. */
    private fun JSONObject?.optPositiveLong(key: String, default: Long): Long {
        // Same rule for longs. For example, -5 for streaming_quota_uncompressed_bytes gives
        // 2,097,152.
        val raw = this?.optLong(key, default) ?: default
        return if (raw > 0) raw else default
    }

    /**
     * Wire keys differ from type names, for example "navigations" and "belmetor_logs". The values
     * must match the keys of BECeiling.DEFAULT and the names looked up in DataHub.policyFor.
     */
    companion object {
        /** Dashboard wire key to entry-type name. */
        private val wireKeyToType = mapOf(
            "navigations" to "NAVIGATION",
            "interactions" to "INTERACTION",
            "lifecycle" to "LIFECYCLE",
            "network" to "NETWORK",
            "console_log" to "CONSOLE_LOG",
            "belmetor_logs" to "BELMETOR_LOG",
        )
    }
}
