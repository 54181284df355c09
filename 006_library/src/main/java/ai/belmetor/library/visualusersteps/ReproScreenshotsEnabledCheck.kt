/*
 * Reads whether repro screenshots are enabled from the configurations provider.
 */
package ai.belmetor.library.visualusersteps

internal data object ReproScreenshotsEnabledCheck : (ReproConfigurationsProvider) -> Boolean {
    override fun invoke(provider: ReproConfigurationsProvider): Boolean = provider.isReproScreenshotsEnabled
}
