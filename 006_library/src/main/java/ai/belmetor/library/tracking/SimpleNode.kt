package ai.belmetor.library.tracking

import ai.belmetor.library.util.TimeUtils

internal class SimpleNode(
    override val id: Int,
    override val simpleName: String,
    override val fullName: String
) : TrackedNode {

    override var isActive = false
    override val isVisible = true
    /**
     * -1 means the node has never been activated. The same holds for userDefinitionTime until
     * defineByUser runs.
     */
    override var activationTime = -1L
    override var userDefinitionTime = -1L

    override fun activate() {
        activationTime = TimeUtils.nanoTime()
        isActive = true
    }

    /**
     * activationTime keeps its last value after deactivation.
     */
    override fun deactivate() {
        isActive = false
    }

    override fun defineByUser() {
        userDefinitionTime = TimeUtils.nanoTime()
    }
}
