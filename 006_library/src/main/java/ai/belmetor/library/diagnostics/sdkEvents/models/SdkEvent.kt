package ai.belmetor.library.diagnostics.sdkEvents.models

/** An SDK event and how many times it occurred. */
data class SdkEvent(val key: String, val count: Int)
