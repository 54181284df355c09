/*
 * Adapts the logs controller to the Cleanser interface by running its cleanse step and passing any
 * thrown error to the log-and-report helper.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.logscollection.Cleanser
import ai.belmetor.library.util.extenstions.runOrLogAndReport

class DataHubCleanser(private val controller: LogsController) : Cleanser {
    override fun invoke() {
        runCatching { controller.cleanse() }
            .runOrLogAndReport("Error while cleansing data hub.")
    }
}
