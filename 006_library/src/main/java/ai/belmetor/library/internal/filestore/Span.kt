package ai.belmetor.library.internal.filestore

/** A directory holding one subdirectory per span (e.g. per launch): the current one and the old ones. */
abstract class Span(parent: Directory, name: String) : Directory(parent, name) {
    /** The current span's directory, null when there is no current span. */
    abstract val directory: Directory?

    /** The directories of the spans other than the current one. */
    abstract val directories: List<Directory>
}
