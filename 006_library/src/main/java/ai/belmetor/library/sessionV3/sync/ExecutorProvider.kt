/*
 * Function object returning the executor from SessionDependencies, passed to lazy so the lookup
 * waits until first use.
 */
package ai.belmetor.library.sessionV3.sync

import ai.belmetor.library.sessionV3.di.SessionDependencies
import java.util.concurrent.Executor

internal object ExecutorProvider : () -> Executor {
    override fun invoke(): Executor {
        return create()
    }

    fun create() = SessionDependencies.executor
}
