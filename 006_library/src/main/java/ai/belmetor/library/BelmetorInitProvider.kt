/*
 * Uses a content provider only for its onCreate, which Android calls when the process starts. It
 * binds the architecture resolver first and then bootstraps whichever core surface is active.
 * Every data method returns null or 0, so the provider serves no content.
 */
package ai.belmetor.library

import ai.belmetor.archbridge.ArchResolver
import ai.belmetor.archbridge.BelmetorCoreSurface
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/** Starts the SDK's kernel at process start, before the host's Application.onCreate. */
class BelmetorInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        val context = requireContext()
        // bind must run before the first resolve, which active() makes.
        ArchResolver.bind(context)
        // The application context is cast to Application because bootstrap takes one.
        BelmetorCoreSurface.active().bootstrap(context.applicationContext as Application)
        // Returning true reports that the provider loaded.
        return true
    }

    /**
     * The provider holds no data; this query, like the other data methods, gives an empty answer.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
