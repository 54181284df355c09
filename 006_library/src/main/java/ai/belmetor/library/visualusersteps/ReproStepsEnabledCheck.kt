/*
 * Reads whether repro steps are enabled from the configurations provider.
 */
package ai.belmetor.library.visualusersteps

internal data object ReproStepsEnabledCheck : (ReproConfigurationsProvider) -> Boolean {
    override fun invoke(provider: ReproConfigurationsProvider): Boolean = provider.isReproStepsEnabled
}
