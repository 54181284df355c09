/*
 * Builds a directory on a worker thread, and may return null.
 */
package ai.belmetor.library.internal.filestore

import androidx.annotation.WorkerThread

internal fun interface DirectoryFactory<Out : Directory> {

    @WorkerThread
    operator fun invoke(): Out?
}
