package ai.belmetor.library.internal.filestore

import java.io.File

/** A directory the file operations work on. */
open class Directory(parent: File, name: String) : File(parent, name)
