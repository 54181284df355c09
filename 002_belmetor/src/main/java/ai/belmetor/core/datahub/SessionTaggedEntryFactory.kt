package ai.belmetor.core.datahub

import ai.belmetor.core.session.SessionContextProvider

/**
 * A transformer that wraps entries in a [SessionTaggedEntry] with the current session context.
 */
class SessionTaggedEntryFactory(
    private val sessionContextProvider: SessionContextProvider
) : BatchTransformer {

    override fun transform(item: BatchItem): BatchItem {
        // The context is read on each call, so every item carries the session current at wrap
        // time, which may be null.
        return SessionTaggedEntry(item, sessionContextProvider.current())
    }
}
