package ai.belmetor.core.client

import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.transport.model.ItemType

/**
 * One concrete envelope body: the payload the client serializes plus the
 * single [ItemType] it assembles into an `items=` key.
 */
internal class EnvelopeBody(
    val itemType: ItemType,
    val payload: JsonSerializable,
)
