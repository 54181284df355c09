package ai.belmetor.core.runtime

// Runtime controller that does nothing.
object NoOpLifecycle : RuntimeController {
    override fun enable() {}

    /**
     * The action is never invoked, so no config change is made through this controller.
     */
    override fun withConfigMutator(action: (Any?) -> Any?) {}

    override fun shutdown() {}
}
