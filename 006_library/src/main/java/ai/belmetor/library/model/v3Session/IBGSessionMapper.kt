package ai.belmetor.library.model.v3Session

import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent

/** Maps a v3 session to its core events. */
internal object IBGSessionMapper {
    /** The started-in-foreground event of [session]; null when it started in the background. */
    fun getAsForegroundStartEvent(session: IBGInMemorySession): IBGSdkCoreEvent.V3Session.V3StartedInForeground? =
        session.startTime
            .takeUnless { it.isStartedInBackground }
            ?.let { IBGSdkCoreEvent.V3Session.V3StartedInForeground(it.getMicroStartTime(), session.id, session.randomID) }
}
