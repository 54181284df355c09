package ai.belmetor.core.transport

/** Item-framed byte sink an [ai.belmetor.core.transport.model.EnvelopeWriter] writes its items to. */
internal typealias ByteSink = Transport
