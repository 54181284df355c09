package ai.belmetor.library.visualusersteps

/**
 * A base interface which is used to handle mapped reproduction steps runtime configurations
 */
interface ReproRuntimeConfigurationsHandler {
    /**
     * A method which is used to handle incoming map containing modes associated with respective
     * IDs.
     * @param modesMap of ID-mode pairs
     */
    fun handle(modesMap: Map<Int, Int>) {}
}
