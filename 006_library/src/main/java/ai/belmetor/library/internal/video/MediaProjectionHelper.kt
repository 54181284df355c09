/*
 * Checks whether the media projection service can be used. When BuildFieldsProvider's version
 * check is false, it returns true without reading the manifest. Otherwise the app's manifest must
 * request the media projection foreground-service permission.
 */
package ai.belmetor.library.internal.video

import ai.belmetor.library.BuildFieldsProvider
import android.content.Context
import android.content.pm.PackageManager

internal object MediaProjectionHelper {
    private fun isPermissionInManifest(context: Context, permission: String): Boolean =
        getPermissionsInManifest(context)?.any { it == permission } ?: false

    /**
     * Returns null when there is no package manager or the app lists no requested permissions.
     */
    private fun getPermissionsInManifest(context: Context): Array<String>? =
        context.packageManager
            ?.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            ?.requestedPermissions

    fun isMediaProjectionServiceAvailable(context: Context): Boolean =
        if (!BuildFieldsProvider.isAtleastVersion34OrAbove()) {
            true
        } else {
            isPermissionInManifest(context, "android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION")
        }
}
