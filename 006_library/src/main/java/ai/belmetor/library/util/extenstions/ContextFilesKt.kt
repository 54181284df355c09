/*
 * Gives a Context's external and internal files directories, each read through its own
 * parameterizedNullRetryLazy holder that gets the Context as the argument to get.
 */
package ai.belmetor.library.util.extenstions

import ai.belmetor.library.util.parameterizedNullRetryLazy
import android.content.Context
import java.io.File

/**
 * Passing null asks Android for the app's top-level external files directory rather than a typed
 * subfolder.
 */
private val externalFilesDirLazy = parameterizedNullRetryLazy { ctx: Context -> ctx.getExternalFilesDir(null) }
internal fun Context.externalFilesDir(): File? = externalFilesDirLazy.get(this)

private val internalFilesDirLazy = parameterizedNullRetryLazy { ctx: Context -> ctx.filesDir }
internal fun Context.internalFilesDir(): File? = internalFilesDirLazy.get(this)
