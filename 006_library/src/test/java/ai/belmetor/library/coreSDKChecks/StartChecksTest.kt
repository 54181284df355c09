/*
 * Seeds the core preferences with an earlier token, SDK version and a lower OS level, writes plain
 * report files, and then checks what a start does with them. The build must post one core event
 * per changed value, in the order app token, OS version, SDK version, with the new token already
 * saved when they are delivered. It must also store the new versions and encryptor version and
 * encrypt only the report files. Direct calls to the checks coordinator and to the encryption
 * migrator then cover the repeat and blank-token cases and a second migration.
 */
package ai.belmetor.library.coreSDKChecks

import ai.belmetor.library.Belmetor
import ai.belmetor.library.LegacyCoreSurface
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.encryption.EncryptionMigrator
import ai.belmetor.library.internal.sharedpreferences.IBG_CORE_PREF_FILE
import ai.belmetor.library.internal.storage.Encryptor
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import android.content.Context
import android.os.Build
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class StartChecksTest {
    /**
     * Decrypts a copy in a temp file, so the report keeps its stored bytes for the later
     * comparisons.
     */
    private fun plain(file: File) =
        File.createTempFile("report", null).also { file.copyTo(it, true); Encryptor.decryptFile(it.path) }.readText()

    @Test
    fun aStartAfterAnEarlierLaunchReportsWhatChangedAndMigratesReportFilesOnce() {
        val app = RuntimeEnvironment.getApplication()
        val os = Build.VERSION.SDK_INT
        app.getSharedPreferences(IBG_CORE_PREF_FILE, Context.MODE_PRIVATE).edit()
            .putString("ib_app_token", "app-token-0").putString("ib_sdk_version", "19.9.0").putInt("ib_os_version", os - 1).commit()
        val dir = File(app.filesDir, "belmetor-library").apply { File(this, "crash_1").mkdirs() }
        val reports = listOf(File(dir, "crash_1/state.json"), File(dir, "bug_2.txt")).onEach { it.writeText(it.name) }
        File(dir, "notes.txt").writeText("notes")
        val settings = SettingsManager.getInstance()
        val events = mutableListOf<String>()
        // Each event records the saved token at delivery, which shows that the new token is saved
        // before any event is posted.
        IBGCoreEventSubscriber.subscribe { events += "${it.type}:${settings.savedAppToken}" }

        Belmetor.build(app, TOKEN, SECRET)
        assertEquals(listOf("app_token:$TOKEN", "os_version:$TOKEN", "sdk_version:$TOKEN"), events)
        assertEquals(listOf(LegacyCoreSurface.SDK_VERSION, os, 2), listOf(settings.lastSDKVersion, settings.lastOsVersion, InstabugCore.getEncryptorVersion()))
        assertEquals(listOf("state.json", "bug_2.txt"), reports.map(::plain))
        // None of the reports still holds its plain name after the build, while notes.txt is left
        // unchanged below.
        assertFalse(reports.any { it.readText() == it.name })
        assertEquals("notes", File(dir, "notes.txt").readText())

        val checks = SdkChecksCoordinator()
        // Unchanged versions post nothing, while a raised OS level and a different SDK version
        // post one event each. After the saved token is blanked, the same versions post nothing.
        // Setting a new app token then posts app_token carrying that token.
        checks.runChecks(os, LegacyCoreSurface.SDK_VERSION)
        checks.runChecks(os + 1, "19.11.0")
        settings.savedAppToken = " "
        checks.runChecks(os + 1, "19.11.0")
        settings.appToken = "app-token-2"
        checks.runChecks(os + 1, "19.11.0")
        assertEquals(listOf("os_version:$TOKEN", "sdk_version:$TOKEN", "app_token:app-token-2"), events.drop(3))

        val migrated = reports.map { it.readBytes() }
        // The encryptor version is already current, so the migrator leaves every report byte for
        // byte as it was.
        EncryptionMigrator.migrateIfNeeded()
        reports.forEachIndexed { i, it -> assertArrayEquals(migrated[i], it.readBytes()) }
        // Setting the stored version back to 1 makes the next migration run. Afterwards the files
        // still decrypt to their names and the version reads 2 again.
        InstabugCore.saveEncryptorVersion(1)
        EncryptionMigrator.migrateIfNeeded()
        assertEquals(listOf("state.json", "bug_2.txt", "2"), reports.map(::plain) + "${InstabugCore.getEncryptorVersion()}")
    }
}
