/*
 * Turns the mode under its type key into two flags: above 0 enables steps, above 1 also
 * screenshots, so mode 1 means steps only.
 */
package ai.belmetor.library.visualusersteps

class BasicReproRuntimeConfigurationsHandler(
    private val type: Int,
    private val reproConfigurationsProvider: ReproConfigurationsProvider
) : ReproRuntimeConfigurationsHandler {
    override fun handle(modesMap: Map<Int, Int>) {
        // A map without this type's key leaves both flags untouched.
        modesMap[type]?.let { modeVal ->
            reproConfigurationsProvider.isReproStepsEnabledSDK = modeVal > 0
            reproConfigurationsProvider.isReproScreenShotsEnabledSDK = modeVal > 1
        }
    }
}
