package ai.belmetor.core.datahub

/**
 * Hub-side routing decision model.
 *
 * The hub's [BatchPipeline] returns a typed decision describing
 * which [LogicalBucket] (and which purpose flags) each entry should be
 * written to, or that it should be dropped. A "single" decision carries
 * one `(bucket, flags)` pair; the "split" case carries the ordered list
 * `[TOMBSTONE(STREAMING), LIVE(TELEMETRY)]`. A discard with diagnostics
 * carries the key the hub records via `DiagnosticsRecorder.logEvent`.
 */
sealed class RoutingDecision {
    /**
     * Silent discard — nothing is written and no diagnostic event is
     * recorded.
     */
    object Discard : RoutingDecision()

    /**
     * Discard with a diagnostic event recorded under [diagnosticKey], e.g.
     * `"telemetry_quota_exhausted"` for a telemetry entry over quota.
     */
    data class DiscardWithDiagnostics(
        val diagnosticKey: String,
        val attributes: Map<String, String>,
    ) : RoutingDecision()

    /**
     * Single-bucket write.
     */
    data class Single(
        val write: Write,
    ) : RoutingDecision()

    /**
     * Multi-bucket write (split case). Emitted for entries carrying both
     * streaming and telemetry purposes when streaming is over quota but
     * telemetry is not: the streaming half goes to TOMBSTONE and the
     * telemetry half goes to LIVE.
     *
     * The FIRST entry in [writes] is the streaming half (`TOMBSTONE`), the
     * SECOND is the telemetry half (`LIVE`); the hub writes them in list
     * order. Exactly two writes are required.
     */
    data class Multi(
        val writes: List<Write>,
    ) : RoutingDecision() {
        init {
            // Any other count throws IllegalArgumentException at construction. The order of the
            // two writes and their buckets are not checked here.
            require(writes.size == 2) {
                "RoutingDecision.Multi requires exactly 2 writes (split case); got ${writes.size}"
            }
        }
    }

    /**
     * A single bucket write: the [LogicalBucket] value and the purpose
     * flags the hub passes literally to the bucket.
     */
    data class Write(
        val bucket: Int,
        val flags: Int,
    )
}
