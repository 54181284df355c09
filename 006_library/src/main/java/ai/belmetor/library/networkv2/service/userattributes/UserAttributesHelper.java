/*
 * Static helpers for fetching user attributes. They build a GET request to "/users/attributes"
 * with an email parameter, turn a string map into UserAttribute objects, and read a response body.
 * A missing body becomes "{}", which is then parsed into a UserAttributes object.
 */
package ai.belmetor.library.networkv2.service.userattributes;

import ai.belmetor.library.model.UserAttribute;
import ai.belmetor.library.model.UserAttributes;
import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.networkv2.request.RequestParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class UserAttributesHelper {

    /**
     * The If-Match header is added only when a value is passed; a null value sends the request
     * without it.
     */
    public static Request buildUserAttributesRequest(String email, String ifMatchHeaderValue) {
        Request.Builder reqBuilder = new Request.Builder()
                .endpoint("/users/attributes")
                .type(1)
                .method("GET")
                .addParameter(new RequestParameter<>("email", email));

        if (ifMatchHeaderValue != null) {
            reqBuilder.addHeader(new RequestParameter<>("If-Match", ifMatchHeaderValue));
        }

        return reqBuilder.build();
    }

    /**
     * Makes one attribute per map entry, in the map's iteration order, with key and value taken as
     * they are. An empty map gives an empty list.
     */
    static List<UserAttribute> toAttributeList(Map<String, String> data) {
        List<UserAttribute> attributes = new ArrayList<>();

        for (Map.Entry<String, String> entry : data.entrySet()) {
            attributes.add(
                    new UserAttribute.Builder(
                            entry.getKey(),
                            entry.getValue()
                    ).build()
            );
        }

        return attributes;
    }

    static String extractResponseBody(RequestResponse response) {
        // A null response or null body yields "{}", so parsing gets an empty JSON object rather
        // than null. The cast requires a String body.
        return response != null && response.getResponseBody() != null ?
                (String) response.getResponseBody() :
                "{}";
    }

    /**
     * Creates an empty UserAttributes and fills it from the JSON text.
     */
    static UserAttributes parseUserAttributes(String responseData) {
        UserAttributes userAttributes = new UserAttributes();
        userAttributes.fromJson(responseData);
        return userAttributes;
    }
}
