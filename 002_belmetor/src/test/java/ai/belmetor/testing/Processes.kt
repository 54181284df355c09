package ai.belmetor.testing

import ai.belmetor.library.AppLaunchIDProvider
import ai.belmetor.library.IssueType
import ai.belmetor.library.ReproConfigurations
import ai.belmetor.library.visualusersteps.BasicReproRuntimeConfigurationsHandler
import ai.belmetor.library.visualusersteps.ReproConfigurationsProvider
import ai.belmetor.library.visualusersteps.ReproProxyAuthID
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.core.PluginDelegate
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.diagnostics.diagnostics_db.DiagnosticsDatabaseManager
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.stubs.BackendStandIn
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.InetSocketAddress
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
/** A plugin delegate that records the calls CorePlugin makes to it. */
internal class RecordingDelegate(val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())) : PluginDelegate {
    override fun init(context: Context) { calls += "init" }
    override fun start(context: Context) { calls += "start" }
    override fun wake() { calls += "wake" }
    override fun sleep() { calls += "sleep" }
    override fun stop() { calls += "stop" }
    override fun onSdkCoreEvent(event: IBGSdkCoreEvent) { calls += "event:$event" }
}

/** Puts [delegate] in CoreServiceLocator.pluginDelegates, a fixed lazy list the code gives no way in; before the start reads it. */
internal fun installPluginDelegate(delegate: PluginDelegate) {
    val lazy = CoreServiceLocator::class.java.getDeclaredField("pluginDelegates\$delegate").apply { isAccessible = true }.get(null)
    lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, listOf(delegate))
}

/** The rows of a diagnostics database table, oldest first unless [orderBy] says otherwise. */
fun diagnosticsRows(table: String, vararg columns: String, orderBy: String = "id"): List<List<String?>> =
    DiagnosticsDatabaseManager.getInstance().query(table, arrayOf(*columns), null, null, null, null, orderBy)!!.use { c ->
        generateSequence { if (c.moveToNext()) columns.indices.map { c.getString(it) } else null }.toList()
    }

/** Where the legacy data hub keeps this launch's network logs; logs are dropped until the start creates it. */
fun launchNetworkLogsDirectory(context: Context) =
    File(context.filesDir, "belmetor-library/data-hub/${AppLaunchIDProvider.spanId}/network-logs")

/** The network logs the legacy data hub keeps for this launch (one JSON a line), oldest batch first. */
fun launchNetworkLogs(context: Context): List<JSONObject> = launchNetworkLogsDirectory(context).listFiles().orEmpty()
    .sortedBy { it.nameWithoutExtension.toIntOrNull() }.flatMap { it.readLines() }.filter { it.isNotBlank() }.map(::JSONObject)

/** The app's own plain HTTP backend on the loopback: answers [status] with "echo:" and the request body; keeps the request headers. */
class EchoServer(private val status: Int = 200) : AutoCloseable {
    val requestHeaders: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requestHeaders += ex.requestHeaders.mapValues { it.value.joinToString(",") }
            val body = "echo:".toByteArray() + ex.requestBody.readBytes()
            ex.responseHeaders.add("Content-Type", "text/plain")
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** The rows of a table of the SDK's main database, in insertion order. */
fun mainDbRows(table: String, vararg columns: String): List<List<String?>> =
    IBGDbManager.getInstance().query(table, arrayOf(*columns), null, null, null, null, "rowid", null)!!.use { c ->
        generateSequence { if (c.moveToNext()) columns.indices.map { c.getString(it) } else null }.toList()
    }

/** The repro modes of one report type, as the Bugs or Session Replay module would hand them to the repro proxies. */
internal class TypeModes(override val reproProxyAuthId: Int, private val type: Int) : ReproConfigurationsProvider {
    override var isReproStepsEnabledSDK = false
    override var isReproScreenShotsEnabledSDK = false
    override var isReproScreenshotsAvailable = false
    override val isReproStepsEnabled get() = isReproStepsEnabledSDK
    override val isReproScreenshotsEnabled get() = isReproScreenShotsEnabledSDK

    fun withModes(configurations: ReproConfigurations) = apply { BasicReproRuntimeConfigurationsHandler(type, this).handle(configurations.modesMap) }
}

/** Authorises the repro steps as the bug reporting module does with the default repro modes. */
internal fun authoriseReproSteps() =
    CoreServiceLocator.getReproCompositeProxy().evaluate(TypeModes(ReproProxyAuthID.Bugs, IssueType.Bug).withModes(ReproConfigurations.Builder().build()))
