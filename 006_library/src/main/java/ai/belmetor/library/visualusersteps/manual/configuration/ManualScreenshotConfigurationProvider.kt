package ai.belmetor.library.visualusersteps.manual.configuration

/** Whether manual screenshots are allowed. */
interface ManualScreenshotConfigurationProvider {
    var isEnabled: Boolean
}
