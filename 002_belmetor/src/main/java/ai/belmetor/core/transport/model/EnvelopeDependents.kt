package ai.belmetor.core.transport.model

/** Writers of the envelopes that depend on the primary envelope's response token. */
internal class EnvelopeDependents(val writers: List<EnvelopeWriter>)
