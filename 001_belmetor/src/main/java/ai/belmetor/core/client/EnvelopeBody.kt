package ai.belmetor.core.client

import ai.belmetor.core.serialization.d
import ai.belmetor.core.transport.model.k

/**
 * One concrete envelope body: the payload the client serializes plus the
 * single [k] it assembles into an `items=` key.
 */
class EnvelopeBody(
    val itemType: k,
    val payload: d,
)
