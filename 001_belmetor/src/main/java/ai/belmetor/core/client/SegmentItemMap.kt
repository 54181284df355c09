package ai.belmetor.core.client

import ai.belmetor.core.datahub.x
import ai.belmetor.core.transport.model.k

/** Maps each hub [x] to its delivery [k]. */
object SegmentItemMap {
    /**
     * Any x not listed here resolves to null, and the bridge then skips its segment as unknown.
     */
    private val map: Map<x, k> =
        mapOf(
            x.d to k.LIVE_LOGS,
            x.e to k.APM,
            x.f to k.MULTI_PURPOSE,
            x.g to k.LIVE_SCREENSHOTS,
            x.h to k.TOMBSTONE_LOGS,
            x.i to k.TOMBSTONE_SCREENSHOTS,
        )

    fun resolve(id: x): k? = map[id]
}
