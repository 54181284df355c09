package ai.belmetor.library.util.extenstions

import ai.belmetor.library.internal.filestore.Directory
import java.io.File

internal fun <T : File> T.takeIfExists(): T? = takeIf { it.exists() }

internal fun <T : File> T.takeUnlessExists(): T? = takeUnless { it.exists() }

/** The defensive file operations never throw: a failure is logged, reported and answered with false. */
internal fun File.deleteDefensive(): Boolean =
    runCatching { delete() }.getOrLogAndReport(false, "Couldn't delete $path: ")

internal fun File.deleteRecursivelyDefensive(): Boolean =
    runCatching { deleteRecursively() }.getOrLogAndReport(false, "Couldn't delete $path recursively: ")

internal fun File.createNewFileDefensive(): Boolean =
    runCatching { createNewFile() }.getOrLogAndReport(false, "Couldn't create file $path: ")

internal fun File.mkdirDefensive(): Boolean =
    runCatching { mkdir() }.getOrLogAndReport(false, "Couldn't make directory $path: ")

internal fun File.mkdirsDefensive(): Boolean =
    runCatching { mkdirs() }.getOrLogAndReport(false, "Couldn't make directories $path: ")

/** The same path as a [Directory]; null for a path without a parent. */
internal fun File.toDirectory(): Directory? = parentFile?.let { Directory(it, name) }
