/*
 * A leaf tracked node with a fixed id and names that records its last activation time and the time
 * it was marked by the user, both from TimeUtils nano time. Both times stay -1 until first set,
 * and deactivating keeps the activation time. It always reports itself visible.
 */
package ai.belmetor.library.tracking

import ai.belmetor.library.util.TimeUtils

internal class SimpleNode(
    private val id: Int,
    private val simpleName: String,
    private val fullName: String
) : TrackedNode {

    private var isActive = false
    private var activationTime = -1L
    private var userDefinitionTime = -1L

    override fun getId() = id

    override fun getSimpleName() = simpleName

    override fun getFullName() = fullName

    override fun isActive() = isActive

    override fun isVisible() = true

    override fun getActivationTime() = activationTime

    override fun getUserDefinitionTime() = userDefinitionTime

    override fun activate() {
        activationTime = TimeUtils.nanoTime()
        isActive = true
    }

    override fun deactivate() {
        isActive = false
    }

    override fun defineByUser() {
        userDefinitionTime = TimeUtils.nanoTime()
    }
}
