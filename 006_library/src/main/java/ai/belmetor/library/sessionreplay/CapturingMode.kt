package ai.belmetor.library.sessionreplay

/** The capturing modes of [SessionReplay.setCapturingMode]: when screenshots are taken. */
class CapturingMode private constructor() {
    companion object {
        const val NAVIGATION = 0
        const val INTERACTIONS = 1
        const val FREQUENCY = 2
    }
}
