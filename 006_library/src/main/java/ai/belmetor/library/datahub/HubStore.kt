package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.DataAggregator
import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.Span
import ai.belmetor.library.internal.filestore.SpanSelector
import java.util.concurrent.Future

/** A data store of the hub, kept in the hub's launch directories. */
interface HubStore : LogStore<Any> {
    fun initializeStore(operationsDirectory: Span): Future<Boolean?>

    fun <T> retrieve(aggregator: DataAggregator<T>, spanSelector: SpanSelector<DataHubDirectory, Directory>): Future<T?>

    fun clear()

    fun cleanse(): Future<Boolean>

    fun shutdown(): Future<Boolean>
}
