/*
 * Delegates local persistence of user attributes: saveAll bulk-inserts a list through the database
 * helper, and clearAll deletes through the cache manager with type 1.
 */
package ai.belmetor.library.networkv2.service.userattributes;

import ai.belmetor.library.internal.storage.cache.db.userAttribute.UserAttributeCacheManager;
import ai.belmetor.library.internal.storage.cache.db.userAttribute.UserAttributesDbHelper;
import ai.belmetor.library.model.UserAttribute;

import java.util.List;

class UserAttributesLocalDataSource {

    public void saveAll(List<UserAttribute> attributes) {
        UserAttributesDbHelper.insertBulk(attributes);
    }

    public void clearAll() {
        UserAttributeCacheManager.deleteAll(1);
    }
}
