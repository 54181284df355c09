/*
 * Sits between callers and a SharedPreferences.Editor. While FeatureStates reports encryption as
 * enabled, putString and putStringSet pass each non-null value through EncryptionManager; every
 * other call is forwarded unchanged. Each method returns this wrapper rather than the delegate, so
 * chained calls like putString(..).putInt(..) keep going through the encrypting puts. commit and
 * apply hand back the delegate's own result.
 */
package ai.belmetor.library.internal.sharedpreferences

import ai.belmetor.library.Feature
import ai.belmetor.library.FeatureStates
import ai.belmetor.library.encryption.EncryptionManager
import android.content.SharedPreferences

/**
 * The editor of [DecryptingSharedPreferences]: while encryption is enabled, strings and string sets
 * are stored encrypted (as given when encryption fails); other values are stored as they are.
 */
class DecryptingEditor(private val delegate: SharedPreferences.Editor) : SharedPreferences.Editor {

    /**
     * The state is read on every put, not once per editor. Within one edit, values put before and
     * after the encryption state changes are stored differently.
     */
    private fun encryptionEnabled() = FeatureStates.getInstance().getEncryptionState() == Feature.State.ENABLED

    private fun String.encrypted(): String = EncryptionManager.encrypt(this) ?: this

    override fun putString(key: String?, value: String?): SharedPreferences.Editor {
        delegate.putString(key, if (value != null && encryptionEnabled()) value.encrypted() else value)
        return this
    }

    override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor {
        // Each element is encrypted on its own into a new set, and a null set is forwarded as
        // null.
        val encryptedValues = if (values != null && encryptionEnabled()) values.mapTo(mutableSetOf()) { it.encrypted() } else values
        delegate.putStringSet(key, encryptedValues)
        return this
    }

    override fun putInt(key: String?, value: Int): SharedPreferences.Editor {
        delegate.putInt(key, value)
        return this
    }

    override fun putLong(key: String?, value: Long): SharedPreferences.Editor {
        delegate.putLong(key, value)
        return this
    }

    override fun putFloat(key: String?, value: Float): SharedPreferences.Editor {
        delegate.putFloat(key, value)
        return this
    }

    override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor {
        delegate.putBoolean(key, value)
        return this
    }

    override fun remove(key: String?): SharedPreferences.Editor {
        delegate.remove(key)
        return this
    }

    override fun clear(): SharedPreferences.Editor {
        delegate.clear()
        return this
    }

    override fun commit(): Boolean = delegate.commit()

    override fun apply() = delegate.apply()
}
