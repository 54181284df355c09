/*
 * Builds compose screen nodes in the tracked screen tree and updates them as compositions enter,
 * move through their owner's lifecycle, and exit. On entry a parent is picked and a new node is
 * added under it; the later callbacks receive that node back. The parent is the fragment whose
 * view sits nearest above the compose view, or else the activity node. Resume and pause toggle the
 * node's active state, exit detaches and cleans it, and each stage records a visual user step
 * while the SDK is enabled. Every callback catches its own failures, reports and logs them, and
 * does not rethrow.
 */
package ai.belmetor.library.tracking

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import ai.belmetor.library.visualusersteps.ReproStepsCaptor
import android.view.View

internal class IBGComposeLifeCycleMonitor(
    private val root: ParentNode,
    private val reproStepsCaptor: ReproStepsCaptor,
) : ComposeLifeCycleMonitor {
    private fun addStep(
        stepType: String,
        name: String,
    ) {
        // Steps are skipped while the SDK is disabled, but the node changes made in the callbacks
        // still happen.
        if (ReproFeatures.isSdkEnabled()) {
            reproStepsCaptor.addVisualUserStep(stepType, name, name, null)
        }
    }

    private fun ParentNode?.addParentResumeStep() {
        (this as? FragmentNode)?.let { StageTracker.trackParentStage(8, it) }
    }

    private fun findParent(
        activityId: Int,
        view: View?,
    ): ParentNode? {
        // Without a parent-capable node for the activity, null is returned and no compose node is
        // added.
        val activityNode = root.getChild(activityId) as? ParentNode ?: return null
        val parentViewHashes = view.extractViewParentIds()
        // Slot i holds the fragment whose view hash equals the i-th ancestor's hash, so lower
        // slots are closer ancestors.
        val potentialParents = arrayOfNulls<ParentNode?>(5)
        ParentNode.NodeTraverser.traverse(
            activityNode,
            { it is FragmentNode },
            {
                if (it is FragmentNode) {
                    parentViewHashes.indexOf(it.getViewHash())
                        .takeIf { index -> index != -1 }
                        ?.let { i ->
                            potentialParents[i] = it
                        }
                }
            },
        )

        // Example: ancestor hashes [A, B, C, -2, -2], with fragment F1 having view hash C and F2
        // having B, give slots [null, F2, F1, null, null]. F2, the nearest, wins, and when nothing
        // matches the activity node is used.
        return potentialParents.firstNotNullOfOrNull { it } ?: activityNode
    }

    private fun View?.extractViewParentIds(): IntArray {
        // Only five ancestors are checked and unused slots keep -2, so a null view or one without
        // a parent leaves all five at -2.
        val parents = IntArray(5) { -2 }
        var parent = this?.parent
        if (parent != null) {
            parents[0] = parent.hashCode()
            for (i in 1 until 5) {
                parent = parent?.parent ?: break
                parents[i] = parent.hashCode()
            }
        }
        return parents
    }

    private fun addCompose(activityId: Int, id: Int, screenName: String, view: View?): ComposeNode? {
        // The new node is attached to its parent before it is returned, so the caller gets a node
        // already in the tree.
        val parent = findParent(activityId, view) ?: return null
        return ComposeNode.ComposeNodeFactory.create(id, screenName, parent).also { compose ->
            parent.addChild(compose)
        }
    }

    override fun onEnteringComposition(
        activityId: Int,
        id: Int,
        screenName: String,
        view: View?,
    ): ComposeNode? {
        // Returns null both when the activity is not in the tree and when creating the node
        // throws.
        return runCatching {
            addCompose(activityId, id, screenName, view)
        }.onFailure {
            val errorMessage = constructErrorMessage(EnteringCompositionFailed, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e(LOG_TAG, errorMessage, it)
        }.getOrNull()
    }

    /**
     * Starting and stopping only record a step; the node's active state changes on resume and
     * pause.
     */
    override fun onOwnerStarted(node: ComposeNode) {
        runCatching {
            addStep("COMPOSE_STARTED", node.simpleName)
        }.onFailure {
            val errorMessage = constructErrorMessage(CompositionStartingFailed, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e(LOG_TAG, errorMessage, it)
        }
    }

    override fun onOwnerResumed(node: ComposeNode) {
        runCatching {
            node.apply {
                activate()
                // Only a fragment parent is reported to the stage tracker; an activity parent or a
                // null parent adds no stage.
                parent?.addParentResumeStep()
                addStep("COMPOSE_RESUMED", simpleName)
            }
        }.onFailure {
            val errorMessage = constructErrorMessage(CompositionResumingFailed, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e(LOG_TAG, errorMessage, it)
        }
    }

    override fun onOwnerPaused(node: ComposeNode) {
        runCatching {
            node.apply {
                deactivate()
                addStep("COMPOSE_PAUSED", node.simpleName)
            }
        }.onFailure {
            val errorMessage = constructErrorMessage(CompositionPausingFailed, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e(LOG_TAG, errorMessage, it)
        }
    }

    override fun onOwnerStopped(node: ComposeNode) {
        runCatching {
            addStep("COMPOSE_STOPPED", node.simpleName)
        }.onFailure {
            val errorMessage = constructErrorMessage(CompositionStoppingFailed, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e(LOG_TAG, errorMessage, it)
        }
    }

    override fun onExitingComposition(node: ComposeNode) {
        runCatching {
            node.apply {
                // The node is detached from its parent by id before clean runs, and only then is
                // the disposed step recorded.
                parent?.removeChild(id)
                node.clean()
                addStep("COMPOSE_DISPOSED", node.simpleName)
            }
        }.onFailure {
            val errorMessage = constructErrorMessage(CompositionDisposingFailed, it)
            InstabugCore.reportError(it, errorMessage)
            BelmetorSDKLogger.e(LOG_TAG, errorMessage, it)
        }
    }

    companion object {
        private const val LOG_TAG = "BELMETOR-Core"
        private const val CompositionStartingFailed = "Something went wrong while adding started compose screen"
        private const val CompositionResumingFailed = "Something went wrong while adding resuming compose screen"
        private const val CompositionPausingFailed = "Something went wrong while adding pausing compose screen"
        private const val CompositionStoppingFailed = "Something went wrong while adding stopped compose screen"
        private const val EnteringCompositionFailed = "Something went wrong while entering composition"
        private const val CompositionDisposingFailed = "Something went wrong while removing disposed compose screen"
    }
}
