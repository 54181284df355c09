/*
 * Records, once at construction, which Session Replay features are switched off, and reports them
 * as a set of string codes. Every flag is read from the configurations when the object is built,
 * so later configuration changes are not seen; getDisabledCodes only reads those stored values.
 */
package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations

/**
 * Tracks the disabled features in Session Replay running process.
 */
internal class DisabledFeatures(
    configurations: SessionReplayConfigurations,
    isSREnabledFromSessionStart: Boolean
) {

    /**
     * Taken from the caller rather than the configurations, so it reflects whatever session-start
     * state was passed in.
     */
    private val sessionStartEnabled: Boolean = isSREnabledFromSessionStart
    private val capturingEnabled: Boolean = configurations.isCapturingEnabled()
    private val recordingEnabled: Boolean = configurations.isRecordingEnabled()
    private val interactionsEnabled: Boolean = configurations.isInteractionsEnabled()
    private val networkEnabled: Boolean = configurations.isNetworkEnabled()
    private val screensEnabled: Boolean = configurations.isScreensEnabled()
    private val touchesEnabled: Boolean = configurations.isTouchesEnabled()
    private val wireframesEnabled: Boolean = configurations.isWireframesEnabled()
    private val reproScreenshotsEnabled: Boolean = configurations.isReproScreenshotsAvailable
    private val keyboardEnabled: Boolean = configurations.isKeyboardEnabled()


    /**
     * Returns the codes of the disabled SR features.
     */
    fun getDisabledCodes(): Set<String> {
        // Each false flag adds one fixed code, so the set is empty when everything is enabled; for
        // example, recording and keyboard off gives {"512", "543"} in that order, since buildSet
        // keeps insertion order.
        return buildSet {
            if (!sessionStartEnabled) {
                add("501")
            }

            if (!capturingEnabled) {
                add("511")
            }

            if (!recordingEnabled) {
                add("512")
            }

            if (!interactionsEnabled) {
                add("521")
            }

            if (!networkEnabled) {
                add("522")
            }

            if (!screensEnabled) {
                add("531")
            }

            if (!touchesEnabled) {
                add("532")
            }

            if (!wireframesEnabled) {
                add("541")
            }

            if (!reproScreenshotsEnabled) {
                add("542")
            }

            if (!keyboardEnabled) {
                add("543")
            }
        }
    }
}
