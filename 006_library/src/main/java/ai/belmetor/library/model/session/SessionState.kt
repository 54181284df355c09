package ai.belmetor.library.model.session

/** The legacy app session's state, posted on SessionStateEventBus. */
enum class SessionState {
    START,
    FINISH,
}
