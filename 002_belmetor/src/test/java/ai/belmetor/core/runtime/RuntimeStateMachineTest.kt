/*
 * Walks RuntimeStateMachine through its lifecycle. Each transition method returns true only when
 * the current state allows the move, so callers can use the result to decide whether to act.
 * beginPreInit must come first, and isActive is already true while starting. Stopping passes
 * through a stopping phase to DISABLED, from which beginStart may run again.
 */
package ai.belmetor.core.runtime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuntimeStateMachineTest {
    @Test
    fun startStopAndRestartFollowTheLifecycle() {
        val m = RuntimeStateMachine()
        assertFalse("start before build", m.beginStart())
        assertFalse("stop before running", m.beginStop())
        assertTrue(m.beginPreInit())
        assertFalse("a second build", m.beginPreInit())
        assertTrue(m.beginStart())
        assertTrue("work sent while starting is accepted", m.isActive())
        assertFalse("a second enable while starting", m.beginStart())
        assertFalse("stop while starting", m.beginStop())
        assertTrue(m.markRunning())
        // disable refuses while running; the runtime has to stop through beginStop and finishStop.
        assertFalse("disable skips the stop of a running runtime", m.disable())
        assertTrue(m.beginStop())
        assertFalse(m.isActive())
        assertFalse("restart while stopping", m.beginStart())
        assertTrue(m.finishStop())
        assertEquals(RuntimeState.DISABLED, m.state)
        assertTrue("restart after disable", m.beginStart())
        assertTrue(m.markRunning())
        assertEquals(RuntimeState.RUNNING, m.state)
    }

    @Test
    fun builtDisabledStartsOnEnable() {
        val m = RuntimeStateMachine()
        assertTrue(m.beginPreInit())
        // Right after beginPreInit, disable succeeds, and since nothing is running, beginStop then
        // has nothing to stop.
        assertTrue(m.disable())
        assertFalse(m.isActive())
        assertFalse("nothing to stop", m.beginStop())
        assertTrue(m.beginStart())
        assertTrue(m.markRunning())
    }
}
