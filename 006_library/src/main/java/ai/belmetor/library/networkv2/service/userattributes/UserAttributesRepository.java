/*
 * Syncs user attributes by sending a remote request built from the email. On success, each
 * returned attribute is stamped with the session UUID, anonymous false and type 1, and the local
 * cache is cleared and refilled. Failures are only logged.
 */
package ai.belmetor.library.networkv2.service.userattributes;

import ai.belmetor.library.model.UserAttribute;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.util.BelmetorSDKLogger;

import java.util.ArrayList;
import java.util.List;

class UserAttributesRepository {

    private final UserAttributesRemoteDataSource remoteDataSource;
    private final UserAttributesLocalDataSource localDataSource;

    UserAttributesRepository(UserAttributesRemoteDataSource remoteDataSource, UserAttributesLocalDataSource localDataSource) {
        this.remoteDataSource = remoteDataSource;
        this.localDataSource = localDataSource;
    }

    /**
     * Returns right after sending; the cache update happens later inside the callback.
     */
    void syncUserAttributes(String sessionUUID, String email) {
        Request request = remoteDataSource.createRequest(email);

        remoteDataSource.sendRequest(request, new Request.Callbacks<List<UserAttribute>, Throwable>() {
            @Override
            public void onSucceeded(List<UserAttribute> userAttributes) {
                // A null result leaves the existing cache untouched, while an empty list still
                // clears it.
                if (userAttributes != null) {
                    List<UserAttribute> mappedAttributes = mapAttributes(
                            userAttributes,
                            sessionUUID,
                            false,
                            1
                    );

                    // cache attributes
                    localDataSource.clearAll();
                    // Saving runs after clearAll, so the cache holds only this fetch's attributes.
                    localDataSource.saveAll(mappedAttributes);
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                // If the throwable has no message, the log text ends in "null".
                BelmetorSDKLogger.e("BELMETOR-Core", "Syncing user attributes got error: " + throwable.getMessage(), throwable);
            }
        });
    }

    /**
     * Returns a new list with one rebuilt attribute per input, in the same order. The input list
     * is not modified.
     */
    List<UserAttribute> mapAttributes(List<UserAttribute> userAttributes, String sessionUUID, boolean isNew, int dbVersion) {
        List<UserAttribute> mappedAttributes = new ArrayList<>();

        for (UserAttribute userAttribute : userAttributes) {
            mappedAttributes.add(
                    userAttribute.toBuilder()
                            .setAnonymous(isNew)
                            .setUuid(sessionUUID)
                            .setType(dbVersion)
                            .build()
            );
        }

        return mappedAttributes;
    }
}
