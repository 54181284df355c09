/*
 * Function object that reads the batch manager from SessionDependencies, letting lazy resolve it
 * on first use.
 */
package ai.belmetor.library.sessionV3.sync

import ai.belmetor.library.sessionV3.di.SessionDependencies

internal object BatchManagerProvider : () -> SessionBatchManager {
    override fun invoke(): SessionBatchManager {
        return create()
    }

    fun create() = SessionDependencies.batchManager
}
