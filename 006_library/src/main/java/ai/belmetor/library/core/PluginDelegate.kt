package ai.belmetor.library.core

import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import android.content.Context

/** A feature driven by [CorePlugin]: its lifecycle calls and the SDK's core events. */
internal interface PluginDelegate {
    fun init(context: Context) {}

    fun start(context: Context) {}

    fun wake() {}

    fun sleep() {}

    fun stop() {}

    fun onSdkCoreEvent(event: IBGSdkCoreEvent) {}
}
