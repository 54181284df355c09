package ai.belmetor.library.model

/** A user attribute: key and value, the user's uuid, whether it was set anonymously, and its type (1 = synced from the backend). */
class UserAttribute private constructor(
    val key: String,
    val value: String?,
    val uuid: String?,
    val isAnonymous: Boolean,
    val type: Int,
) {
    fun toBuilder(): Builder = Builder(key, value).setUuid(uuid).setAnonymous(isAnonymous).setType(type)

    class Builder(private val key: String, private val value: String?) {
        private var uuid: String? = null
        private var anonymous = false
        private var type = 0

        fun setUuid(uuid: String?) = apply { this.uuid = uuid }

        fun setAnonymous(anonymous: Boolean) = apply { this.anonymous = anonymous }

        fun setType(type: Int) = apply { this.type = type }

        fun build() = UserAttribute(key, value, uuid, anonymous, type)
    }
}
