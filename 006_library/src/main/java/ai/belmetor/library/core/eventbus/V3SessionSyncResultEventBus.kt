/*
 * Singleton bus that carries V3SessionSyncResult values to its subscribers.
 */
package ai.belmetor.library.core.eventbus

import ai.belmetor.library.sessionV3.model.V3SessionSyncResult

internal object V3SessionSyncResultEventBus : EventBus<V3SessionSyncResult>()
