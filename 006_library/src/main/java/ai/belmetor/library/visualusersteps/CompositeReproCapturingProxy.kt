/*
 * Fans each configuration out to every wrapped proxy and reports authorized only when all of them
 * are; an empty list counts as authorized.
 */
package ai.belmetor.library.visualusersteps

import androidx.annotation.WorkerThread

internal class CompositeReproCapturingProxy(
    private val proxiesList: List<ReproCapturingProxy>
) : ReproCapturingProxy {

    @WorkerThread
    override fun isAuthorized(): Boolean {
        var authorized = true
        proxiesList.forEach {
            // The && short-circuits, so proxies after the first refusal are not queried.
            authorized = authorized && it.isAuthorized()
        }
        return authorized
    }

    override fun evaluate(configProvider: ReproConfigurationsProvider) {
        proxiesList.forEach {
            it.evaluate(configProvider)
        }
    }
}
