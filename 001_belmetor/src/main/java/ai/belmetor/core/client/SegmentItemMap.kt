package ai.belmetor.core.client

import ai.belmetor.core.datahub.SegmentId
import ai.belmetor.core.transport.model.ItemType

/** Maps each hub [SegmentId] to its delivery [ItemType]. */
internal object SegmentItemMap {
    /**
     * Any SegmentId not listed here resolves to null, and the bridge then skips its segment as unknown.
     */
    private val map: Map<SegmentId, ItemType> =
        mapOf(
            SegmentId.breadcrumbs to ItemType.LIVE_LOGS,
            SegmentId.telemetry to ItemType.APM,
            SegmentId.multipurpose to ItemType.MULTI_PURPOSE,
            SegmentId.screenshotsLive to ItemType.LIVE_SCREENSHOTS,
            SegmentId.logs to ItemType.TOMBSTONE_LOGS,
            SegmentId.screenshotsTombstone to ItemType.TOMBSTONE_SCREENSHOTS,
        )

    fun resolve(id: SegmentId): ItemType? = map[id]
}
