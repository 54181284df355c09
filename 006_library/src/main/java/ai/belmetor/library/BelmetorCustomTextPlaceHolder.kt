package ai.belmetor.library

import java.util.concurrent.ConcurrentHashMap

/** Texts the host app gives in place of the SDK's own, per [Key]. */
class BelmetorCustomTextPlaceHolder {
    private val placeHolders = ConcurrentHashMap<Key, String>()

    fun get(key: Key): String? = placeHolders[key]

    /** The SDK texts that can be replaced. */
    enum class Key
}
