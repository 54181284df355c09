package ai.belmetor.library.sessionreplay

import ai.belmetor.library.logscollection.SrLogSink
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator

/**
 * Interface for the session replay store module.
 * This interface is used to create a #[LogStoreWriter] instance.
 */
internal interface SessionReplayStoreModule : SrLogSink {
    companion object SessionReplayStoreFactory {
        /**
         * The default is read from the service locator on each call that omits the argument.
         */
        fun createStore(store: SessionReplayStore = SessionReplayServiceLocator.sessionUploader): LogStoreWriter = LogStoreWriter(store)
    }
}
