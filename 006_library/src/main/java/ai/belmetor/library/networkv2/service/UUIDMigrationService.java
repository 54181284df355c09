/*
 * Asks the backend to move a user's old UUID to a new one through a PUT to "/migrate_uuid".
 * migrateUUID checks its inputs, builds the request with buildMigrateUUIDRequest and sends it
 * asynchronously through NetworkManager. The request also carries the current user name and email
 * from UserInfoProvider. On success the response body string goes to the caller's callback, and on
 * failure the error does.
 */
package ai.belmetor.library.networkv2.service;

import ai.belmetor.library.networkv2.NetworkManager;
import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.networkv2.request.RequestParameter;
import ai.belmetor.library.user.UserInfoProvider;
import ai.belmetor.library.util.BelmetorSDKLogger;

/**
 * This class will be responsible for the migration of UUID to BE
 */
public class UUIDMigrationService {

    private static UUIDMigrationService instance;

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance and one
     * NetworkManager.
     */
    public static synchronized UUIDMigrationService getInstance() {
        if (instance == null) instance = new UUIDMigrationService();
        return instance;
    }

    private NetworkManager networkManager = new NetworkManager();

    private UUIDMigrationService() {
    }

    /**
     * Try to migrate an old uuid to the new generated one
     *
     * @param oldUuid         Uuid to be migrated
     * @param newUuid         The ID that the old UUID will be migrated to
     * @param requestCallback Callback that will be fired when the call ends
     */
    public void migrateUUID(
            final String oldUuid,
            final String newUuid,
            final Request.Callbacks requestCallback
    ) {
        // A null old or new UUID, or a null callback, returns without sending a request and
        // without calling back.
        if (oldUuid == null || newUuid == null) return;
        if (requestCallback == null) return;

        Request request = buildMigrateUUIDRequest(oldUuid, newUuid);

        networkManager.doRequest("CORE", 1, request, new Request.Callbacks<RequestResponse, Throwable>() {
            @Override
            public void onSucceeded(RequestResponse requestResponse) {
                // A success with a null response or a null body is dropped, so the callback runs
                // only when a body exists.
                if (requestResponse == null) return;

                if (requestResponse.getResponseBody() != null) {
                    BelmetorSDKLogger.d(
                            "BELMETOR-Core",
                            "migrateUUID request Succeeded, Response code: " + requestResponse.getResponseCode()
                    );
                    BelmetorSDKLogger.v("BELMETOR-Core", "Response body: " + requestResponse.getResponseBody());
                    // The body is cast to String before it reaches the caller.
                    requestCallback.onSucceeded((String) requestResponse.getResponseBody());
                }
            }

            @Override
            public void onFailed(Throwable error) {
                // The error is logged together with its stack trace before being passed on.
                BelmetorSDKLogger.e(
                        "BELMETOR-Core",
                        "migrateUUID request got error: " + error.getMessage(),
                        error
                );

                // The caller's onFailed receives the same throwable the network layer reported.
                requestCallback.onFailed(error);
            }
        });
    }

    Request buildMigrateUUIDRequest(String oldUuid, String newUuid) {
        // hasUuid(false) keeps the SDK's own UUID off the request, so the ids travel only as
        // old_uuid and new_uuid; the name and email are read when the request is built.
        return new Request.Builder()
                .hasUuid(false)
                .endpoint("/migrate_uuid")
                .method("PUT")
                .addParameter(new RequestParameter<>("old_uuid", oldUuid))
                .addParameter(new RequestParameter<>("new_uuid", newUuid))
                .addParameter(new RequestParameter<>("name", UserInfoProvider.getUserName()))
                .addParameter(new RequestParameter<>("email", UserInfoProvider.getUserEmail()))
                .build();
    }
}
