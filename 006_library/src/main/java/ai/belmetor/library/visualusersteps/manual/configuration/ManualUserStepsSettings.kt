package ai.belmetor.library.visualusersteps.manual.configuration

/** Whether manual screenshots are allowed. */
internal interface ManualUserStepsSettings {
    var enabled: Boolean
}
