/*
 * Supplies one process-wide encryption key, chosen on first use by API level and then kept in a
 * static field for later calls.
 */
package ai.belmetor.library.encryption;

import ai.belmetor.library.BuildFieldsProvider;

import android.os.Build;

import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

public final class EncryptionKeyHolder {
    /**
     * Stays null until some provider returns a key, so a null from every provider means the next
     * call tries again.
     */
    private static Key cachedKey;
    public static final EncryptionKeyHolder INSTANCE = new EncryptionKeyHolder();

    private EncryptionKeyHolder() {
    }

    // Picks the key source by API level, falling back to the static key
    public static final Key getKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Key key;
        if (cachedKey == null) {
            BuildFieldsProvider buildFieldsProvider = BuildFieldsProvider.INSTANCE;
            if (buildFieldsProvider.provideBuildVersion() < 18) {
                cachedKey = StaticKeyProvider.getKey();
            } else if (buildFieldsProvider.provideBuildVersion() >= 18 && Build.VERSION.SDK_INT < 23) {
                key = KeyStoreKeyProviderApi18.getKey();
                if (key == null) {
                    key = StaticKeyProvider.getKey();
                }
                cachedKey = key;
            } else if (buildFieldsProvider.provideBuildVersion() >= 23) {
                key = KeyStoreKeyProviderApi23.getKey();
                if (key == null) {
                    key = StaticKeyProvider.getKey();
                }
                cachedKey = key;
            }
        }
        return cachedKey;
    }
}
