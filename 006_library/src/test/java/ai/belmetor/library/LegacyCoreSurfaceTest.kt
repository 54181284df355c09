/*
 * Checks the start path of the facade with a recording plugin delegate and a subscriber on the
 * state event bus. The first build must call the delegate's init and start once, publish ENABLED
 * only after the RxJava error handler has been replaced, and save the token, SDK version, OS level
 * and encryptor version in the core preferences file. The second build adds nothing. After that,
 * an activity's setup and a disable and enable must append their calls in a fixed order.
 */
package ai.belmetor.library

import ai.belmetor.library.core.eventbus.InstabugStateEventBus
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.sharedpreferences.IBG_CORE_PREF_FILE
import ai.belmetor.library.rx.UndeliverableExceptionReporter
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.RecordingDelegate
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.installPluginDelegate
import android.app.Activity
import android.content.Context
import android.os.Build
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class LegacyCoreSurfaceTest {
    @Test
    fun theLegacyStartRunsEachStepOnceInOrderAndTheFacadeStopsAndRestartsThePlugins() {
        val app = RuntimeEnvironment.getApplication()
        val delegate = RecordingDelegate()
        val calls = delegate.calls
        installPluginDelegate(delegate)
        // Each published state is recorded with whether the RxJava error handler is already the
        // undeliverable-exception reporter. The list therefore also proves that the handler is in
        // place before ENABLED goes out.
        InstabugStateEventBus.getInstance().subscribe { calls += "$it rx=${RxJavaPlugins.getErrorHandler() is UndeliverableExceptionReporter}" }

        Belmetor.build(app, TOKEN, SECRET)
        assertEquals(listOf("init", "start", "ENABLED rx=true"), calls.toList())
        val prefs = app.getSharedPreferences(IBG_CORE_PREF_FILE, Context.MODE_PRIVATE)
        assertEquals(
            listOf(TOKEN, LegacyCoreSurface.SDK_VERSION, Build.VERSION.SDK_INT, 2),
            listOf(prefs.getString("ib_app_token", null), prefs.getString("ib_sdk_version", null),
                prefs.getInt("ib_os_version", 0), InstabugCore.getEncryptorVersion()),
        )
        // The hub directory is named after this launch's span id. It is polled for rather than
        // checked at once, because it is not guaranteed to exist when build returns.
        val hub = File(app.filesDir, "belmetor-library/data-hub/${AppLaunchIDProvider.spanId}")
        awaitUntil(message = "this launch's hub directory") { hub.isDirectory }

        Belmetor.build(app, TOKEN, SECRET)
        Robolectric.buildActivity(Activity::class.java).setup()
        Belmetor.disable()
        Belmetor.enable()
        // The second build leaves no entry. Enable after disable runs start and then wake before
        // ENABLED is published, while disable publishes DISABLED after stop.
        assertEquals(listOf("init", "start", "ENABLED rx=true", "wake", "stop", "DISABLED rx=true", "start", "wake", "ENABLED rx=true"), calls.toList())
    }
}
