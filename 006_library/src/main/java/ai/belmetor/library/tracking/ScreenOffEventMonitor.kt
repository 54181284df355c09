/*
 * Registers a receiver for the system screen-off broadcast on the first observe and runs the
 * latest task each time the screen turns off, until endSession unregisters it.
 */
package ai.belmetor.library.tracking

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/** A [SessionTrackingHandler] on the system's screen-off broadcast. */
internal class ScreenOffEventMonitor(private val application: Application) : SessionTrackingHandler {
    private var task: BackgroundTask? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            task?.run()
        }
    }

    @Synchronized
    override fun observe(task: BackgroundTask) {
        // Registering only while no task is held means a repeated observe just swaps the task and
        // does not register twice.
        if (this.task == null) {
            val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the receiver is marked not exported; screen-off comes from the
                // system.
                application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                application.registerReceiver(receiver, filter)
            }
        }
        this.task = task
    }

    @Synchronized
    override fun endSession() {
        // Unregistering only when registered avoids the IllegalArgumentException Android throws
        // for an unknown receiver.
        if (task == null) return
        task = null
        application.unregisterReceiver(receiver)
    }
}
