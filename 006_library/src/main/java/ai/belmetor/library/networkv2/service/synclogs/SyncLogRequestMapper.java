/*
 * Builds one multipart upload request per log file for the SDK log upload URL. buildAuthHeader
 * turns the user's email and UUID into a Basic Authorization value attached to that request.
 */
package ai.belmetor.library.networkv2.service.synclogs;

import ai.belmetor.library.networkv2.request.FileToUpload;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.networkv2.request.RequestParameter;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;

class SyncLogRequestMapper {
    Request buildSyncLogsRequest(
            File file,
            String uuid,
            String email,
            String appToken
    ) {
        // The file is sent under the form key "log_file", and the app token goes both to the token
        // provider and into an app_token parameter.
        return new Request.Builder()
                .url("https://api.sdk-vendor.example/sdklogs/upload")
                .type(2)
                .method("POST")
                .tokenProvider(() -> appToken)
                .fileToUpload(
                        new FileToUpload(
                                "log_file",
                                file.getName(),
                                file.getAbsolutePath(),
                                "file"
                        )
                )
                .addParameter(new RequestParameter<>("app_token", appToken))
                .addHeader(new RequestParameter<>("Authorization",
                        buildAuthHeader(uuid, email)))
                .build();
    }

    String buildAuthHeader(String uuid, String email) {
        String logEmail = email != null ? email : "null";
        String logUuid = uuid != null ? uuid : "null";

        StringBuilder authHeader = new StringBuilder()
                .append(logEmail)
                .append(":")
                .append(logUuid);
        // NO_WRAP keeps the Base64 text on one line, as a single header value needs.
        return "Basic " + Base64
                .encodeToString(authHeader.toString().getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP);
    }
}
