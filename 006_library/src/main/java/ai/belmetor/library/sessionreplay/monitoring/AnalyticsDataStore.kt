package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.internal.filestore.DataAggregator
import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.Span
import ai.belmetor.library.internal.filestore.SpansSelector
import java.util.concurrent.Future

/** Keeps each session's [SRAnalytics]. */
internal interface AnalyticsDataStore {
    /** Replaces the stored analytics of [analytics]' session. */
    fun store(analytics: SRAnalytics)

    /** The analytics of the sessions [spansSelector] picks, each read through a new aggregator. */
    fun retrieve(
        aggregatorFactory: () -> DataAggregator<SRAnalytics?>,
        spansSelector: SpansSelector<Span, Directory>,
    ): Future<List<SRAnalytics?>>

    fun delete(spansSelector: SpansSelector<Span, Directory>)
}
