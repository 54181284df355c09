package ai.belmetor.library.util.filters;

import ai.belmetor.library.internal.servicelocator.CoreServiceLocator;
import ai.belmetor.library.internal.storage.cache.db.userAttribute.UserAttributeCacheManager;
import ai.belmetor.library.model.UserAttribute;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.library.util.filters.actions.FilterAction;
import ai.belmetor.library.util.filters.actions.ReturningFilterAction;

import android.util.Pair;

import java.util.HashMap;

/**
 * To filter the key (deleting the whole entry), pass it a {@link UserAttributeFilters#keyFilter()}
 * To filter the value (deleting the value locating that exact key), pass it a {@link UserAttributeFilters#pairFilter()} and pass to it a pair of key value.
 * To filter both key and value (for insert operation or for the whole map) pass it a {@link UserAttributeFilters#hashMapFilter()}
 */
public abstract class UserAttributeFilters {

    /**
     * Filters out keys whose cached type is 1, so only the key is validated.
     */
    public static Filter<String> keyFilter() {
        // A null result means the key is rejected; deleteKeyAction checks for null before
        // deleting.
        return new Filter<String>() {
            @Override
            public String apply(String key) {
                int type = UserAttributeCacheManager.getType(key);
                // Type 1 is the only excluded type; every other type passes.
                if (type == 1) {
                    return null;
                } else {
                    return key;
                }
            }
        };
    }

    /**
     * Keeps the valid key value pairs and skips the in-valid pairs
     */
    public static Filter<HashMap<String, String>> hashMapFilter() {
        return new Filter<HashMap<String, String>>() {
            @Override
            public HashMap<String, String> apply(HashMap<String, String> keyValuePairs) {
                // Builds a new map and leaves the input untouched; a null input gives an empty
                // map, not null.
                HashMap<String, String> temp = new HashMap<>();
                if (keyValuePairs != null) {
                    for (HashMap.Entry<String, String> entry : keyValuePairs.entrySet()) {
                        int type = UserAttributeCacheManager.getType(entry.getKey());
                        // An entry is dropped if its key has type 1 or if its key or value is over
                        // the characters limit.
                        if (type != 1) {
                            if (isWithinCharLimit(entry.getKey(), entry.getValue())) {
                                temp.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
                return temp;
            }
        };
    }

    public static boolean isAttributeValid(UserAttribute userAttribute) {
        // The attribute's key and value must be non-null because their lengths are read directly.
        return isWithinCharLimit(userAttribute.getKey(), userAttribute.getValue());
    }

    /**
     * Validate key value pair characters count to be within {@link CoreServiceLocator#getUserAttributesCharactersLimit()}.
     * If any count is greater, then this pair is skipped and not added.
     *
     * @param key   key of the UserAttribute
     * @param value value of the UserAttribute
     * @return true if this pair is valid.
     */
    public static boolean isWithinCharLimit(String key, String value) {
        int charsLimit = CoreServiceLocator.getUserAttributesCharactersLimit();
        // The limit is inclusive: with a limit of 90, 90 characters pass and 91 fail. Key and
        // value are each checked on their own, not combined.
        boolean isPairValid = key.length() <= charsLimit && value.length() <= charsLimit;
        // A rejected pair only logs a warning and never throws.
        if (!isPairValid) {
            BelmetorSDKLogger.w("BELMETOR-Core", "Some user attributes weren't added. Max allowed user attributes characters limit is reached. Please note that you can add user attributes (key, value) with characters count up to " + charsLimit + " characters.");
        }
        return isPairValid;
    }

    /**
     * Filters out pairs whose key has the cached type 1
     */
    public static Filter<Pair<String, String>> pairFilter() {
        return new Filter<Pair<String, String>>() {
            @Override
            public Pair<String, String> apply(Pair<String, String> keyValuePair) {
                // The pair itself must be non-null. Only its key decides the result, and the value
                // is not checked here.
                int type = UserAttributeCacheManager.getType(keyValuePair.first);
                if (type == 1) {
                    return null;
                } else {
                    return keyValuePair;
                }
            }
        };
    }

    /**
     * @return Action that deletes the user attribute with the given key
     */
    public static FilterAction<String> deleteKeyAction() {
        return new FilterAction<String>() {

            @Override
            public void apply(String t) {
                // Null means keyFilter rejected the key, so nothing is deleted.
                if (t != null)
                    UserAttributeCacheManager.delete(t);
            }
        };
    }

    /**
     * @return Action that inserts the given key value pair if it is within the characters limit
     */
    public static FilterAction<Pair<String, String>> insertPairAction() {
        return new FilterAction<Pair<String, String>>() {
            @Override
            public void apply(Pair<String, String> t) {
                // A null pair means pairFilter rejected it. A null value is logged and skipped
                // instead of stored, and a pair over the limit is skipped after a warning.
                if (t != null) {
                    if (t.second != null) {
                        if (UserAttributeFilters.isWithinCharLimit(t.first, t.second)) {
                            UserAttributeCacheManager.insert(t.first, t.second);
                        }
                    } else {
                        BelmetorSDKLogger.e("BELMETOR-Core", "Passed null value to UserAttribute key: " + t.first + ".Ignoring this attribute.");
                    }
                }
            }
        };
    }

    /**
     * @return Action that deletes the user attributes with the keys of the given map
     */
    public static FilterAction<HashMap<String, String>> deleteMapAction() {
        return new FilterAction<HashMap<String, String>>() {
            @Override
            public void apply(HashMap<String, String> t) {
                // Only the keys are used; the map's values are ignored when deleting.
                if (t != null) {
                    for (HashMap.Entry<String, String> entry : t.entrySet()) {
                        UserAttributeCacheManager.delete(entry.getKey());
                    }
                }
            }
        };
    }

    /**
     * @return Action that will be performed on retrieving the value of the UserAttribute
     */
    public static ReturningFilterAction<String, String> retrieveValueAction() {
        return new ReturningFilterAction<String, String>() {
            @Override
            public String apply(String key) {
                // Returns null for a null key, a missing value, or a stored value longer than the
                // current limit.
                if (key != null) {
                    String value = UserAttributeCacheManager.retrieve(key);
                    if (value != null) {
                        if (UserAttributeFilters.isWithinCharLimit(key, value)) {
                            return value;
                        }
                    }
                }
                return null;
            }
        };
    }
}
