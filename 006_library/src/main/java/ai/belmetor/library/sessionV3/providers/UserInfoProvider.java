/*
 * Supplies the current user's uuid, identification state, email, name and attributes, with lookups
 * for one attribute's value, the names in a list, and the count.
 */
package ai.belmetor.library.sessionV3.providers;

import ai.belmetor.library.model.UserAttributes;

import java.util.List;

public interface UserInfoProvider {
    String getUuid();

    boolean isUserIdentified();

    String getUserEmail();

    String getUserName();

    List getUserAttributesList();

    UserAttributes getUserAttributes();

    String getAttributeValue(UserAttributes attribute);

    String getAttributeNames(List attributeList);

    int getUserAttributesCount();
}
