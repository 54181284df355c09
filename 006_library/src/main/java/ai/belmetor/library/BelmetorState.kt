package ai.belmetor.library

/** The state of the SDK, posted on [ai.belmetor.library.core.eventbus.InstabugStateEventBus]. */
enum class BelmetorState {
    ENABLED,
    DISABLED,
}
