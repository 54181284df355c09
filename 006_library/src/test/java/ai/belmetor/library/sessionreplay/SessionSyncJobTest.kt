/*
 * Checks how SessionSyncJob handles a 429. Each sync call inserts metadata and files for the given
 * ids, runs the job, and waits for a marker task queued behind the job on the same ordered IO
 * queue. A 429 keeps that session, while later runs in the same rate-limit window drop every
 * pending session unsent. Resetting the limiter and rebuilding the job opens a new window.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.Belmetor
import ai.belmetor.library.networkv2.NetworkManager
import ai.belmetor.library.networkv2.limitation.RateLimitedFeature
import ai.belmetor.library.networkv2.limitation.RateLimiter
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class SessionSyncJobTest {
    @Test
    fun a429KeepsTheSessionForALaterRunAndTheWindowDropsOthersUnsent() {
        BackendStandIn.setLegacyFeatures("""{"session_replay":{"enabled":true}}""")
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        val sr = SessionReplayServiceLocator
        awaitUntil { sr.replayConfigurationsProvider.isSrEnabled }
        val store = sr.sessionDeliveryTracker
        val dirs = sr.sessionDiskStore
        var job = SessionSyncJob(NetworkManager(), store, dirs, sr.replayConfigurationsProvider)
        fun newWindow() {
            RateLimiter.Factory.create<Unit>(RateLimitedFeature.SESSION_REPLAY) {}.reset()
            job = SessionSyncJob(NetworkManager(), store, dirs, sr.replayConfigurationsProvider)
        }
        fun dir(id: String) = SessionFilesDirectory(id, dirs.getFilesDirectory()!!)
        fun uploads() = BackendStandIn.requests().filter { it.path.contains("/sessions/$TOKEN-") }
            .map { "${it.path.substringAfterLast('/')} ${it.status}" }
        val made = mutableListOf<String>()
        fun sync(vararg ids: String, kept: String? = null): List<String> {
            for (id in ids) {
                // Ids starting with 'l' get a logs file and READY_FOR_SYNC. Other ids get only the
                // zip and READY_FOR_SCREENSHOTS_SYNC.
                val logs = id[0] == 'l'
                store.insert(SRSessionMetadata(id, id.hashCode().toLong(), 1u, if (logs) "READY_FOR_SYNC" else "READY_FOR_SCREENSHOTS_SYNC"))
                dir(id).getFilesDirectory().mkdirs()
                if (logs) dir(id).logsCpFile.writeText("logs")
                dir(id).screenshotsZipFile.writeText("zip")
                made += id
            }
            val before = uploads().size
            val done = AtomicBoolean()
            job.start()
            // The marker runs after the work the job queued earlier on the same ordered queue.
            PoolProvider.postOrderedIOTask("network-jobs-CORE") { done.set(true) }
            // Every directory made so far, except kept, must be gone, and the store must hold only
            // kept.
            awaitUntil { done.get() && made.none { it != kept && dir(it).getFilesDirectory().exists() } }
            assertEquals(listOfNotNull(kept), store.getAll().map { it.uuid })
            return uploads().drop(before)
        }

        BackendStandIn.rateLimitLegacyNext(1, 60)
        assertEquals(listOf("logs 429"), sync("l1", kept = "l1"))
        // Still inside the window, l1, l2 and s2 are all removed without any request.
        assertEquals(listOf<String>(), sync("l2", "s2"))

        newWindow()
        BackendStandIn.rateLimitLegacyNext(1, 60)
        assertEquals(listOf("screenshots 429"), sync("s3", kept = "s3"))
        // A run with no new ids still drops s3 unsent.
        assertEquals(listOf<String>(), sync())
    }
}
