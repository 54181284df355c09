/*
 * Checks how a stored Session maps to the session event sent on the wire, and how each end state
 * maps to its wire status string.
 */
package ai.belmetor.core.runtime

import ai.belmetor.core.session.Session
import ai.belmetor.core.session.SessionContext
import ai.belmetor.core.session.SessionIds
import ai.belmetor.core.session.SessionState
import org.junit.Assert.assertEquals
import org.junit.Test

class SessionMappingsTest {
    private val context = SessionContext(SessionIds.create(10L), SessionIds.create(20L))

    @Test
    fun sessionEventCarriesDurationForegroundStartAndWireStatus() {
        // The assertions fix the meaning of the positional arguments: 7_000_000 is the duration,
        // 2_000_000 the foreground start, true the stitched flag, and CRASHED becomes "crashed".
        val event = Session(context, 3, 1_000_000L, 0L, 7_000_000L, 2_000_000L, true, SessionState.CRASHED).toSessionEvent()
        assertEquals(context.sessionId.hex, event.rawSessionId)
        assertEquals(context.launchId.hex, event.launchId)
        assertEquals(7_000_000L, event.durationMicros)
        assertEquals(2_000_000L, event.foregroundStartMicros)
        assertEquals(true, event.stitched)
        assertEquals("crashed", event.status)

        // NONE marks a record still running, so reporting it afterwards means the process died
        // without closing it.
        assertEquals("a still-running record ends abnormal", "abnormal", SessionState.NONE.toWireStatus())
        assertEquals("normal", SessionState.NORMAL.toWireStatus())
    }
}
