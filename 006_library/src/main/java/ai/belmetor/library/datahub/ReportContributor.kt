package ai.belmetor.library.datahub

import ai.belmetor.library.internal.filestore.Directory
import ai.belmetor.library.internal.filestore.SpanSelector
import ai.belmetor.library.model.State
import java.util.concurrent.Future

/** A store that adds its logs of the selected launch to a report's state. */
interface ReportContributor {
    fun contributeToReport(publicReport: State, spanSelector: SpanSelector<DataHubDirectory, Directory>): Future<Boolean>
}
