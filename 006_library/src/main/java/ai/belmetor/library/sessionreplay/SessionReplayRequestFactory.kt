/*
 * Builds a POST request that uploads one file of a session replay span. It first puts a composed
 * session ID into the endpoint. It then takes the file's path and name via Uri and picks a MIME
 * type from the name's extension. If the file or its name cannot be resolved, it returns null.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.networkv2.request.FileToUpload
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.settings.SettingsManager
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File

internal object SessionReplayRequestFactory {
    fun buildUploadRequest(
        composite: Pair<SRSessionMetadata, SessionFilesDirectory>,
        fileGetter: (SessionFilesDirectory) -> File,
        endpoint: String,
    ): Request? {
        val (sessionMetadata, directory) = composite
        // partialId is printed as unsigned, so token "abc", startTime 1700 and partialId -1 give
        // "abc-1700-4294967295".
        val sessionId = SettingsManager.getInstance().appToken + "-" +
            sessionMetadata.startTime +
            "-" + sessionMetadata.partialId.toUInt()
        // Replaces every ":session_id" placeholder in the endpoint.
        val finalUrl = Regex(":session_id").replace(endpoint, sessionId)

        // Any exception thrown by fileGetter or by parsing collapses to a null pair, which makes
        // the method return null.
        val (path, fileName) =
            kotlin
                .runCatching {
                    val file = fileGetter(directory)
                    val uri = Uri.parse(file.absolutePath)
                    uri.path to uri.lastPathSegment
                }.getOrNull() ?: (null to null)
        if (path == null || fileName == null) {
            return null
        }

        val extension = MimeTypeMap.getFileExtensionFromUrl(fileName)
        // An unknown or missing extension ends as an empty MIME type, not null.
        val mimeType =
            if (extension != null) {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            } else {
                ""
            } ?: "" // incase it is null

        val fileToUpload = FileToUpload("file", fileName, path, mimeType)
        return Request
            .Builder()
            .method("POST")
            .url(finalUrl)
            .type(2)
            .fileToUpload(fileToUpload)
            .build()
    }
}
