package ai.belmetor.library.internal.storage.cache.dbv2

import android.content.ContentValues

/** Column values of a row; [isEncrypted] marks a value for encryption, which this build does not apply yet. */
class IBGContentValues {
    private val values = ContentValues()

    fun put(key: String, value: String?, isEncrypted: Boolean) = values.put(key, value)

    fun put(key: String, value: Long?, isEncrypted: Boolean) = values.put(key, value)

    fun put(key: String, value: Int?, isEncrypted: Boolean) = values.put(key, value)

    fun toContentValues(): ContentValues = values
}
