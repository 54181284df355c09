/*
 * Turns fragment lifecycle stage flags into user-step entries, reporting each stage at most once
 * per node. trackStage exits when the SDK is disabled or the child already holds the bit.
 * Otherwise it stores a cumulative mask, passes stages below 16 to a parent that is a
 * FragmentNode, and then reports a named step for known flags.
 */
package ai.belmetor.library.tracking

import ai.belmetor.library.internal.servicelocator.CoreServiceLocator

// Stages are single-bit flags (1..64) accumulated into each node's stage mask.
internal object StageTracker {
    /**
     * 16 is stored as is. Every other stage is mapped through ReproFeatures.
     */
    private fun toInternalStage(stage: Int): Int {
        return when {
            stage < 16 -> ReproFeatures.toPreResumeCumulative(stage)
            stage == 16 -> 16
            else -> ReproFeatures.toPostPauseCumulative(stage)
        }
    }

    private fun FragmentNode.resumedName(): String =
        when {
            isDialogFragment() -> "DIALOG_FRAGMENT_RESUMED"
            else -> "FRAGMENT_RESUMED"
        }

    private fun stageName(
        stage: Int,
        node: FragmentNode,
    ): String? =
        when (stage) {
            1 -> "FRAGMENT_ATTACHED"
            2 -> "FRAGMENT_VIEW_CREATED"
            4 -> "FRAGMENT_STARTED"
            8 -> node.resumedName()
            16 -> "FRAGMENT_PAUSED"
            32 -> "FRAGMENT_STOPPED"
            64 -> "FRAGMENT_DETACHED"
            else -> null
        }

    fun trackStage(
        stage: Int,
        child: FragmentNode,
        parent: FragmentParent,
    ) {
        if (!ReproFeatures.isSdkEnabled()) return

        // If the mask already holds bit 4, a repeated stage 4 gives (mask and 4) = 4, which is
        // greater than 0, so the stage is dropped.
        if ((child.getStage() and stage) > 0) return

        // The mask is replaced rather than ORed, so it becomes whatever toInternalStage returns;
        // stage 16 leaves exactly 16.
        child.setStage(toInternalStage(stage))

        // The parent is handled before the child, so any step for the parent is added ahead of the
        // child's step.
        if (parent is FragmentNode) {
            trackParentStage(stage, parent)
        }

        // A flag outside the seven known ones still updates the mask but adds no step, because
        // stageName returns null.
        stageName(stage, child)?.let {
            CoreServiceLocator.getReproStepsProxy().addVisualUserStep(
                it,
                child.getSimpleName(),
                child.getFullName(),
                null,
            )
        }
    }

    fun trackParentStage(
        stage: Int,
        parent: FragmentNode,
    ) {
        if ((parent.getStage() and stage) != 0) return
        // Parents only take stages below 16, so a child's pause, stop or detach never changes its
        // parent's mask.
        if (stage >= 16) return

        parent.setStage(toInternalStage(stage))

        stageName(stage, parent)?.let {
            CoreServiceLocator.getReproStepsProxy().addVisualUserStep(
                it,
                parent.getSimpleName(),
                parent.getFullName(),
                null,
            )
        }
    }
}
