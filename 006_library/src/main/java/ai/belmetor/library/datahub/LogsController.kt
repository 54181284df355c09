package ai.belmetor.library.datahub

import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import java.util.concurrent.Future

/** Drives the hub's stores through a launch. */
interface LogsController {
    fun initialize(launchId: String)

    fun dispatchEvent(event: IBGSdkCoreEvent)

    fun cleanse()

    fun shutdown(): Future<Boolean>
}
