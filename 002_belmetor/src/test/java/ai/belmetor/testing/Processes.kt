package ai.belmetor.testing

import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.stubs.BackendStandIn
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import java.util.Collections

const val TOKEN = "app-token-1"
val SECRET = "0123456789abcdef".repeat(4)

/** The app process of a device that is online; the SDK starts from the manifest's provider (HostRunner). */
open class LegacyProcess : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        setOnline(this, true)
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.setCredentials(TOKEN, SECRET)
    }
}

/** A process started after an earlier one synced the phoenix rollout: the marker is on disk. */
open class PhoenixProcess : LegacyProcess() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        File(filesDir, "belmetor-arch/phoenix.arch").apply { parentFile!!.mkdirs(); createNewFile() }
    }
}

/** Sets whether the device's default network has internet; going online tells the registered callbacks. */
fun setOnline(context: Context, online: Boolean) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    if (online) shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
}

/** Polls [condition] until it holds, running the main looper meanwhile; fails after [timeoutMs]. */
fun awaitUntil(timeoutMs: Long = 10_000, message: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $message")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Advances the main looper's clock by [ms], running what falls due. */
fun idleMain(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Request callbacks that keep what they were handed, responses and errors alike, in order. */
class Outcomes<T> : Request.Callbacks<T, Throwable> {
    val all: MutableList<Any?> = Collections.synchronizedList(mutableListOf())

    override fun onSucceeded(response: T) {
        all += response
    }

    override fun onFailed(error: Throwable) {
        all += error
    }
}
