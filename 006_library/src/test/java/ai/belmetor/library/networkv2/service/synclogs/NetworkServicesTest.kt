package ai.belmetor.library.networkv2.service.synclogs

import ai.belmetor.library.Belmetor
import ai.belmetor.library.firstseen.FirstSeenManager
import ai.belmetor.library.model.AssetEntity
import ai.belmetor.library.networkv2.NetworkManager
import ai.belmetor.library.networkv2.service.AssetDownloadService
import ai.belmetor.library.networkv2.service.UUIDMigrationService
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.util.DeviceStateProvider
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.Outcomes
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.Base64

// In SyncLogsService's package: it takes the package-private SyncLogRequestMapper.
@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class NetworkServicesTest {
    @Test
    fun firstSeenIsFetchedOnceAndUuidMigrationLogUploadAndAssetDownloadReachTheBackend() {
        val app = RuntimeEnvironment.getApplication()
        // versionName 2.1 and version code 21 form the app-version header value "2.1 (21)".
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            versionName = "2.1"
            longVersionCode = 21
        }
        BackendStandIn.setFirstSeen(1_700_000_000_000)
        Belmetor.build(app, TOKEN, SECRET)
        awaitUntil(message = "first seen") { SettingsManager.getInstance().firstSeen == 1_700_000_000_000 }
        awaitUntil(message = "the app version") { SettingsManager.getInstance().lastAppVersion == DeviceStateProvider.getAppVersion(app) }
        FirstSeenManager.getInstance().fetchFirstSeen(false)

        val migrated = Outcomes<Any>()
        UUIDMigrationService.getInstance().migrateUUID("old-1", "new-1", migrated)
        awaitUntil(message = "the migration") { migrated.all.isNotEmpty() }
        val firstSeen = BackendStandIn.requests().filter { it.path == "/api/sdk/v3/first_seen" }
        assertEquals("fetched once", listOf("2.1 (21)"), firstSeen.map { it.header("app-version") })
        assertEquals(listOf("""{"status":"ok"}"""), migrated.all)
        assertEquals(
            mapOf("application_token" to TOKEN, "old_uuid" to "old-1", "new_uuid" to "new-1"),
            BackendStandIn.legacyUploads("/api/sdk/v3/migrate_uuid").single().fields,
        )

        val log = File(app.filesDir, "sdk.log").apply { writeText("a log line") }
        val uploaded = Outcomes<Any>()
        // The last argument is null here. The callback receives the uploaded file's absolute path.
        SyncLogsService.getInstance(NetworkManager(), SyncLogRequestMapper(), uploaded, null)
            .uploadLogs(listOf(log), "uuid-1", "a@b.c", TOKEN)
        awaitUntil(message = "the log upload") { uploaded.all.isNotEmpty() }
        assertEquals(listOf(log.absolutePath), uploaded.all)
        val logs = BackendStandIn.legacyUploads("/sdklogs/upload").single()
        // The upload carries the token twice, under application_token and under app_token.
        assertEquals(mapOf("application_token" to TOKEN, "app_token" to TOKEN), logs.fields)
        assertEquals(listOf("log_file", "sdk.log", "a log line"), logs.files.single().let { listOf(it.name, it.filename, it.text()) })
        assertEquals("Basic " + Base64.getEncoder().encodeToString("a@b.c:uuid-1".toByteArray()), logs.header("Authorization"))

        // toByte wraps, so the 3000 bytes repeat 0 to 255, and any change to the data would break
        // the byte-for-byte comparison.
        val bytes = ByteArray(3000) { it.toByte() }
        BackendStandIn.putAsset("/assets/logo.png", bytes)
        val target = File(app.cacheDir, "logo.png")
        val asset = AssetEntity("https://api.service.example/assets/logo.png", target)
        val downloaded = Outcomes<Any>()
        AssetDownloadService.getInstance().downloadFile(asset, downloaded)
        // This is checked right after the call with no wait, so the outcome has already been
        // reported by the time downloadFile returns.
        assertEquals(listOf(asset), downloaded.all)
        assertArrayEquals(bytes, target.readBytes())
        val gone = Outcomes<Any>()
        AssetDownloadService.getInstance().downloadFile(AssetEntity("https://api.service.example/assets/gone.png", File(app.cacheDir, "gone.png")), gone)
        assertTrue(gone.all.single() is Throwable)
        // A failed download reports a Throwable and leaves no file at the target path.
        assertFalse(File(app.cacheDir, "gone.png").exists())
    }
}
