package ai.belmetor.library

/** A feature of the SDK, whose [State] the features response decides. */
class Feature {
    enum class State {
        ENABLED,
        DISABLED,
    }
}
