package ai.belmetor.library.sessionV3.manager

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.model.v3Session.IBGInMemorySession
import ai.belmetor.library.model.v3Session.SessionEvent
import ai.belmetor.library.model.v3Session.V3SessionState
import ai.belmetor.library.sessionV3.di.SessionDependencies
import ai.belmetor.library.sessionV3.di.SessionServiceLocator
import ai.belmetor.library.sessionV3.sync.RateDetectionSessionFilter
import ai.belmetor.library.sessionV3.sync.SessionBatchingSynchronizer
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

/**
 * Runs the v3 session: a Start opens one (while sessions are enabled) and keeps it in the cache (a
 * session a former process left running counts as ended, with an unknown duration of 0); a
 * Background or Stop ends it, adds the custom rating mode to its rating data and batches the ended
 * sessions for sync (not on Stop: the SDK is off); a RatingDialog keeps the rating data on the
 * running session and batches the ended sessions when a cached session has rate data. Every event
 * is handled on the sessions' executor.
 */
internal object SessionManager {
    @Volatile
    private var currentSession: IBGInMemorySession? = null

    /** The running v3 session; null while none runs. */
    fun getCurrentSession(): IBGInMemorySession? = currentSession

    fun dispatch(event: SessionEvent) = handleEvent(event, false)

    /** Handles [event] on this thread when [onSessionExecutor] (the caller runs on the sessions' executor), else queues it there. */
    fun handleEvent(event: SessionEvent, onSessionExecutor: Boolean) {
        if (onSessionExecutor) handle(event) else SessionDependencies.executor.execute { handle(event) }
    }

    private fun handle(event: SessionEvent) {
        runCatching {
            when (event) {
                is SessionEvent.Start -> start(event)
                is SessionEvent.Background, is SessionEvent.Stop -> end(event)
                is SessionEvent.RatingDialog -> keepRatingData(event)
            }
        }.onFailure {
            val message = "Something went wrong while handling v3 session event ${event::class.simpleName}: ".constructErrorMessage(it)
            InstabugCore.reportError(it, message)
            BelmetorSDKLogger.e(TAG, message, it)
        }
    }

    private fun start(event: SessionEvent.Start) {
        if (currentSession != null || !SessionDependencies.configurations.isSessionsEnabled) return
        val dataProvider = SessionServiceLocator.getDataProvider()
        val session = IBGInMemorySession.create(event, dataProvider)
        val data = dataProvider.buildSession(session.startTime).toJson().put("partial_id", session.randomID.toLong())
        SessionDependencies.cacheManager().apply {
            finishAbandoned()
            insert(session.id, data.toString())
        }
        currentSession = session
        V3SessionManager.updateState(V3SessionState.Started(session))
    }

    private fun end(event: SessionEvent) {
        val session = currentSession ?: return
        currentSession = null
        val cacheManager = SessionDependencies.cacheManager()
        val customRating = SessionServiceLocator.customRatingDialogApi
        customRating.getRatingDataJson(event.microTime, cacheManager.getRatingData(session.id))
            ?.let { cacheManager.setRatingData(session.id, it) }
        customRating.reset()
        cacheManager.finish(session.id, (event.nanoTime - session.startTime.startNanoTime) / 1000)
        V3SessionManager.updateState(V3SessionState.Finished)
        if (event !is SessionEvent.Stop) SessionBatchingSynchronizer.submit { sessionIds -> sessionIds }
    }

    private fun keepRatingData(event: SessionEvent.RatingDialog) {
        val session = currentSession ?: return
        val cacheManager = SessionDependencies.cacheManager()
        cacheManager.setRatingData(session.id, SessionServiceLocator.ratingDialogDataMapper.map(event.data))
        SessionBatchingSynchronizer.submit(RateDetectionSessionFilter(cacheManager))
    }

    private const val TAG = "BELMETOR-Core"
}
