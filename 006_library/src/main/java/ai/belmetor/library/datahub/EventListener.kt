package ai.belmetor.library.datahub

import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent

/** A store that reacts to core events. */
interface EventListener {
    fun dispatchEvent(event: IBGSdkCoreEvent)
}
