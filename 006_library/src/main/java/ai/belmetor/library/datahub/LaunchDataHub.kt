package ai.belmetor.library.datahub

import ai.belmetor.library.AppLaunchIDProvider
import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.internal.storage.DiskUtils
import ai.belmetor.library.util.threading.PoolProvider

/** The data hub of this launch, started by the legacy start. */
internal object LaunchDataHub {
    val controller: LogsController by lazy {
        DataHubController(
            PoolProvider.orderedExecutor,
            DataHubDirectory.Factory(
                { Belmetor.getApplicationContext() },
                { DiskUtils.getInstabugDirectory(it, false) },
            ),
            CoreServiceLocator.getDataStores(),
        )
    }

    private var eventsSubscription: IBGDisposable? = null

    /** Makes this launch's hub directory and stores, once, and passes them the core events. */
    @Synchronized
    fun start() {
        if (eventsSubscription != null) return
        controller.initialize(AppLaunchIDProvider.spanId)
        eventsSubscription = IBGCoreEventSubscriber.subscribe { event -> controller.dispatchEvent(event) }
    }
}
