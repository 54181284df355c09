package ai.belmetor.library.internal.storage.cache.dbv2

/** A value bound to a `?` of a where clause; [isEncrypted] as in [IBGContentValues]. */
class IBGWhereArg(val value: String, val isEncrypted: Boolean) {
    companion object {
        @JvmStatic
        fun argsListToStringArray(args: List<IBGWhereArg>?): Array<String>? = args?.map { it.value }?.toTypedArray()
    }
}
