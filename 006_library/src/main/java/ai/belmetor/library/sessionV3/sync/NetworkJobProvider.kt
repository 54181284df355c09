/*
 * Function object returning the network job from SessionDependencies; passing it to lazy defers
 * the lookup until the job is first needed.
 */
package ai.belmetor.library.sessionV3.sync

import ai.belmetor.library.InstabugNetworkJob
import ai.belmetor.library.sessionV3.di.SessionDependencies

internal object NetworkJobProvider : () -> InstabugNetworkJob {
    override fun invoke(): InstabugNetworkJob {
        return create()
    }

    fun create() = SessionDependencies.networkJob
}
