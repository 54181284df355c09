package ai.belmetor.library.internal.filestore

import java.io.File

/** Picks a file inside a directory. */
fun interface FileSelector<in T : Directory> {
    operator fun invoke(input: T): File?
}
