package ai.belmetor.library.internal.filestore

/** Picks a directory inside a parent directory. */
fun interface DirectorySelector {
    operator fun invoke(input: Directory): Directory?
}
