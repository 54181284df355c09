package ai.belmetor.library.user

/** One parameter of a user event: a key and its value. */
class UserEventParam(val key: String?, val value: String?)
