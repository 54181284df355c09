/*
 * Wraps an Android SharedPreferences so that reading a string or string set runs it through
 * EncryptionManager.decrypt while the encryption feature is ENABLED, and every other type is
 * passed through unchanged. Each public override hands its work to the executor from
 * CoreServiceLocator, and that work is a private helper that touches only the delegate. Primitive
 * getters fall back to the caller's default when executeAndGet yields null. Edits go through a
 * DecryptingEditor wrapped around the delegate's editor.
 */
package ai.belmetor.library.internal.sharedpreferences

import ai.belmetor.library.Feature
import ai.belmetor.library.FeatureStates
import ai.belmetor.library.encryption.EncryptionManager
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator

import android.content.Context
import android.content.SharedPreferences

class DecryptingSharedPreferences(private val delegate: SharedPreferences) : SharedPreferences {

    companion object {
        /**
         * Opens the named preferences file in MODE_PRIVATE and returns null only if
         * getSharedPreferences returned null.
         */
        fun open(
            context: Context,
            name: String
        ): DecryptingSharedPreferences? {
            val sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
            return if (sharedPreferences != null) {
                DecryptingSharedPreferences(sharedPreferences)
            } else null
        }
    }

    private fun readAllEntries() = delegate.all

    private fun readDecryptedString(
        key: String?,
        defValue: String?
    ): String? {
        val string = delegate.getString(key, defValue)
        // The feature state is checked on every read, so a change in the encryption state applies
        // from the next read without reopening the preferences.
        if (FeatureStates.getInstance().getEncryptionState() == Feature.State.ENABLED) {
            // When decrypt returns null, the stored string or defValue is returned as it is, so a
            // value stored in plain text still reads back.
            EncryptionManager.decrypt(string)?.let { return it }
        }
        return string
    }

    /**
     * While encryption is enabled this returns a new set, never the delegate's own set. Each
     * element is decrypted, or kept as it is when decrypt returns null. A missing key with null
     * defValues then gives an empty set, not null. Two elements that decrypt to the same text
     * become one element.
     */
    private fun readDecryptedStringSet(
        key: String?,
        defValues: MutableSet<String>?
    ): MutableSet<String>? {
        val set = delegate.getStringSet(key, defValues)
        val returnSet: MutableSet<String> = mutableSetOf()
        if (FeatureStates.getInstance().getEncryptionState() == Feature.State.ENABLED) {
            set?.forEach {
                EncryptionManager.decrypt(it)?.let { decrypted ->
                    returnSet.add(decrypted)
                } ?: returnSet.add(it)
            }
            return returnSet
        }
        // While encryption is off, the delegate's set, or defValues, is returned with no copy made
        // here.
        return set
    }

    private fun readIntValue(
        key: String?,
        defValue: Int
    ) = delegate.getInt(key, defValue)

    private fun readLongValue(
        key: String?,
        defValue: Long
    ) = delegate.getLong(key, defValue)

    private fun readFloatValue(
        key: String?,
        defValue: Float
    ) = delegate.getFloat(key, defValue)

    private fun readBooleanValue(
        key: String?,
        defValue: Boolean
    ) = delegate.getBoolean(key, defValue)

    private fun readContains(key: String?) = delegate.contains(key)

    private fun newEditor(): DecryptingEditor = DecryptingEditor(delegate.edit())

    private fun addChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        delegate.registerOnSharedPreferenceChangeListener(listener)

    private fun removeChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        delegate.unregisterOnSharedPreferenceChangeListener(listener)

    /**
     * Entries are returned exactly as stored, so with encryption enabled, string values come back
     * undecrypted here, unlike getString.
     */
    override fun getAll(): MutableMap<String, *>? {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet {
                readAllEntries()
            }
    }

    override fun getString(key: String?, defValue: String?): String? {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet {
                readDecryptedString(key, defValue)
            }
    }

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet {
                readDecryptedStringSet(key, defValues)
            }
    }

    /**
     * executeAndGet can yield null, so the caller's default stands in for a missing result. The
     * same applies to the other primitive getters below.
     */
    override fun getInt(key: String?, defValue: Int): Int {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet {
                readIntValue(key, defValue)
            } ?: defValue
    }

    override fun getLong(key: String?, defValue: Long): Long {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet {
                readLongValue(key, defValue)
            } ?: defValue
    }

    override fun getFloat(key: String?, defValue: Float): Float {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet {
                readFloatValue(key, defValue)
            } ?: defValue
    }

    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet {
                readBooleanValue(key, defValue)
            } ?: defValue
    }

    /**
     * A null result from the executor counts as the key being absent.
     */
    override fun contains(key: String?): Boolean {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet {
                readContains(key)
            } ?: false
    }

    /**
     * If the executor yields no editor, one is built on the calling thread around the delegate's
     * editor.
     */
    override fun edit(): SharedPreferences.Editor {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet {
                newEditor()
            } ?: DecryptingEditor(delegate.edit())
    }

    override fun registerOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?
    ) {
        // This uses execute rather than executeAndGet, so nothing is returned to the caller. The
        // same applies to unregister below.
        CoreServiceLocator.getSharedPreferencesExecutor().execute {
            addChangeListener(listener)
        }
    }

    override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?
    ) {
        CoreServiceLocator.getSharedPreferencesExecutor().execute {
            removeChangeListener(listener)
        }
    }
}
