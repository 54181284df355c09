/*
 * Fetches a user's attributes from the backend and hands them to the caller as a list of
 * UserAttribute. createRequest builds the request for an email through UserAttributesHelper, and
 * sendRequest runs it through its own NetworkManager. On success the response body is extracted,
 * parsed into a key-to-value map and turned into the list. A parsing failure reaches the caller's
 * onFailed, just as a network failure does.
 */
package ai.belmetor.library.networkv2.service.userattributes;

import ai.belmetor.library.model.UserAttribute;
import ai.belmetor.library.networkv2.NetworkManager;
import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;

import java.util.List;

/**
 * The backend's copy of a user's attributes: GET /users/attributes, answered with a JSON object of
 * key to value.
 */
class UserAttributesRemoteDataSource {
    private final NetworkManager networkManager = new NetworkManager();

    Request createRequest(String email) {
        return UserAttributesHelper.buildUserAttributesRequest(email, null);
    }

    void sendRequest(Request request, Request.Callbacks<List<UserAttribute>, Throwable> callbacks) {
        networkManager.doRequest("CORE", 1, request, new Request.Callbacks<RequestResponse, Throwable>() {
            @Override
            public void onSucceeded(RequestResponse response) {
                List<UserAttribute> attributes;
                try {
                    String body = UserAttributesHelper.extractResponseBody(response);
                    // Any exception from extracting, parsing or converting the body goes to
                    // onFailed instead, and the method returns before onSucceeded.
                    attributes = UserAttributesHelper.toAttributeList(
                            UserAttributesHelper.parseUserAttributes(body).getMap());
                } catch (Exception e) {
                    callbacks.onFailed(e);
                    return;
                }
                // This call sits outside the try, so an exception thrown by the caller's own
                // onSucceeded is not turned into an onFailed call.
                callbacks.onSucceeded(attributes);
            }

            @Override
            public void onFailed(Throwable error) {
                callbacks.onFailed(error);
            }
        });
    }
}
