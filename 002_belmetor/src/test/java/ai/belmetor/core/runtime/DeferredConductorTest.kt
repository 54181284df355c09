/*
 * DeferredConductor keeps only the newest callback made before a conductor is attached, and
 * replays it on attach. Once a conductor is bound, calls go straight to it and are not stored, so
 * attaching another conductor later replays nothing.
 */
package ai.belmetor.core.runtime

import org.junit.Assert.assertEquals
import org.junit.Test

class DeferredConductorTest {
    private class Recording : RuntimeComponent {
        val calls = mutableListOf<String>()
        override fun attach(conductor: RuntimeComponent) = Unit
        override fun onStop(tsMicros: Long) { calls += "fg@$tsMicros" }
        override fun onPause(tsMicros: Long) { calls += "bg@$tsMicros" }
        override fun onStart(tsMicros: Long) { calls += "off@$tsMicros" }
        override fun flush() { calls += "flush" }
    }

    @Test
    fun replaysOnlyTheNewestCallbackFromBeforeTheConductorWasBound() {
        val deferred = DeferredConductor()
        deferred.onStop(1)
        // onPause(2) replaces the earlier onStop(1), so only "bg@2" is replayed.
        deferred.onPause(2)
        val conductor = Recording()
        deferred.attach(conductor)
        assertEquals(listOf("bg@2"), conductor.calls)

        deferred.onStart(3)
        deferred.flush()
        val later = Recording()
        deferred.attach(later)
        assertEquals(listOf("bg@2", "off@3", "flush"), conductor.calls)
        assertEquals("a bound conductor's callbacks are not kept", emptyList<String>(), later.calls)
    }
}
