package ai.belmetor.library.visualusersteps

// generic capturing proxy to manage capturing auth across many steps
internal interface ReproCapturingProxy {
    /**
     * The composite proxy combines these results with a logical AND.
     */
    fun isAuthorized(): Boolean
    fun evaluate(configProvider: ReproConfigurationsProvider)
}
