/*
 * Watches device connectivity and calls start on every registered Startable when a network becomes
 * available. The platform listener is installed lazily, on the first consumer added, choosing a
 * default-network callback, an internet-capable network callback or a connectivity broadcast
 * receiver by API level. Consumers live in the shared registry and are notified through its
 * fanOut, while isHealthy answers the current state on demand. close removes whichever listener
 * was installed, and only its first call has an effect.
 */
package ai.belmetor.core.platform

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.registry.ObservableRegistry
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.warn
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Monitors the device's network connectivity and notifies the registered [Startable] consumers via
 * the [ai.belmetor.core.registry.ObservableRegistry] broadcast primitive.
 */
public class NetworkMonitor internal constructor(
    private val context: Context,
    private val logger: ILogger,
    private val distributor: ObservableRegistry<Startable>,
    private val diagnostics: DiagnosticsRecorder,
    private val cm: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager,
) : PlatformComponent {
    /**
     * Guards close so listener removal runs once even under concurrent calls.
     */
    private val closed = AtomicBoolean(false)
    /**
     * True once a listener registration has been attempted; reset to false if registration throws.
     */
    private val started = AtomicBoolean(false)
    /**
     * At most one of these two is set, depending on which registration path ran; both are written
     * and cleared only inside synchronized methods.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var broadcastReceiver: BroadcastReceiver? = null

    internal fun addConsumer(consumer: Startable) {
        distributor.register(consumer)
        // Only the call that flips started from false to true installs the listener; later
        // consumers join the registry and share it.
        if (started.compareAndSet(false, true)) {
            registerListener()
        }
    }

    /**
     * Removing the last consumer leaves the platform listener in place; only close removes it.
     */
    internal fun removeConsumer(consumer: Startable) {
        distributor.unregister(consumer)
    }

    /**
     * Each branch turns any null along the chain, such as no active network, into false.
     */
    override fun isHealthy(): Boolean =
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                cm.getNetworkCapabilities(
                    cm.activeNetwork,
                )?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                @Suppress("DEPRECATION")
                cm.activeNetworkInfo?.isConnected ?: false
            }

            else -> {
                // Below API 21 a network that is still connecting also counts as healthy.
                @Suppress("DEPRECATION")
                cm.activeNetworkInfo?.isConnectedOrConnecting ?: false
            }
        }

    public override fun close() {
        if (!closed.compareAndSet(false, true)) return
        unregisterListeners()
    }

    /**
     * The consumer must be a Startable; any other type fails the cast with a ClassCastException.
     */
    public override fun register(consumer: Any) {
        addConsumer(consumer as Startable)
    }

    public override fun unregister(consumer: Any) {
        removeConsumer(consumer as Startable)
    }

    /**
     * Synchronized with unregisterListeners so a close cannot interleave with the callback or
     * receiver field being set.
     */
    @Synchronized
    private fun registerListener() {
        try {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> registerDefaultCallback()
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> registerNetworkCallback()
                else -> registerBroadcastReceiver()
            }
            debug(
                logger,
                "LCQ-Core",
                "networking",
                "register: connectivity listener registered (API " + Build.VERSION.SDK_INT + ")",
            )
        } catch (e: Exception) {
            warn(
                logger,
                "LCQ-Core",
                "networking",
                "register: failed to register connectivity listener \u2014 " + e.message,
            )
            // With started back to false the next addConsumer tries again; the error is logged and
            // reported to diagnostics instead of thrown.
            started.set(false)
            reportException(diagnostics, e, "networking", "register", 0)
        }
    }

    @Synchronized
    private fun unregisterListeners() {
        networkCallback?.let { cb ->
            try {
                cm.unregisterNetworkCallback(cb)
            } catch (e: Exception) {
                warn(
                    logger,
                    "LCQ-Core",
                    "networking",
                    "unregisterInternal: NetworkCallback not registered \u2014 " + e.message,
                )
            }
            // Cleared even when unregistering threw, so a later call does not try again.
            networkCallback = null
        }
        broadcastReceiver?.let { receiver ->
            try {
                context.unregisterReceiver(receiver)
            } catch (e: Exception) {
                warn(
                    logger,
                    "LCQ-Core",
                    "networking",
                    "unregisterInternal: BroadcastReceiver not registered \u2014 " + e.message,
                )
            }
            broadcastReceiver = null
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun registerDefaultCallback() {
        val callback = createNetworkCallback()
        cm.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun registerNetworkCallback() {
        val request =
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
        val callback = createNetworkCallback()
        cm.registerNetworkCallback(request, callback)
        networkCallback = callback
    }

    @Suppress("DEPRECATION")
    private fun registerBroadcastReceiver() {
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context?,
                    intent: Intent?,
                ) {
                    // CONNECTIVITY_ACTION also arrives on disconnects, so consumers are started
                    // only when the current state is connected.
                    if (isHealthy()) {
                        distributor.fanOut { start() }
                    }
                }
            }
        context.registerReceiver(
            receiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
        )
        broadcastReceiver = receiver
    }

    private fun createNetworkCallback(): ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            // Only gaining a network notifies consumers; losses are not reported, and with the
            // request-based callback this can fire once for each matching network.
            override fun onAvailable(network: Network) {
                distributor.fanOut { start() }
            }
        }
}
