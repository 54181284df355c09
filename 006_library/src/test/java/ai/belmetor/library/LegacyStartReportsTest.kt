/*
 * Checks three reports made during one start, all read back from the diagnostics database. A trace
 * logged before the build ends up in the custom-traces table. A files directory past the storage
 * threshold yields a large-storage non-fatal. An error passed to RxJavaPlugins.onError after the
 * build is stored as a non-fatal by the undeliverable-exception reporter. The rows are written off
 * the test thread, so the test polls until both non-fatals and the trace are present before
 * asserting their contents.
 */
package ai.belmetor.library

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.internal.storage.LargeSdkStorageWarning
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.diagnosticsRows
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class LegacyStartReportsTest {
    @Test
    fun theStartReportsALargeStorageFlushesPendingTracesAndReportsUndeliverableRxErrors() {
        val app = RuntimeEnvironment.getApplication()
        IBGDiagnostics.logTrace("cold-start", 1_000, 5_000)
        // 100L shl 20 is 104,857,600 bytes, exactly 100 MiB. setLength makes a file of that size,
        // which puts the footprint over the 100.0 MiB mark that the expected message quotes.
        RandomAccessFile(File(app.filesDir, "belmetor-library/big.bin").apply { parentFile!!.mkdirs() }, "rw").use { it.setLength(100L shl 20) }

        BackendStandIn.setLegacyFeatures("{}")
        Belmetor.build(app, TOKEN, SECRET)
        RxJavaPlugins.onError(IOException("socket closed"))

        awaitUntil(message = "the reports stored") { diagnosticsRows("non_fatal", "id").size == 2 && diagnosticsRows("diagnostics_custom_traces", "id").isNotEmpty() }
        assertEquals(listOf(listOf("cold-start", "1000", "5000")), diagnosticsRows("diagnostics_custom_traces", "name", "start_time", "end_time"))
        val nonFatals = diagnosticsRows("non_fatal", "exception_type", "message").associate { it[0] to it[1]!! }
        val storage = nonFatals.getValue(LargeSdkStorageWarning::class.java.name)
        // The regex leaves the tenths digit of both sizes open and ignores everything after the
        // files figure. The first argument is the message, so a failure prints the actual text.
        assertTrue(storage, storage.matches(Regex("SDK storage footprint 100\\.\\d MiB is over 100\\.0 MiB — files 100\\.\\d MiB, .*")))
        assertEquals("Undeliverable exception received via onError: IOException - socket closed", nonFatals[IOException::class.java.name])
    }
}
