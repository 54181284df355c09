/*
 * Lets tree nodes that host fragments expose a fragment manager and lifecycle callbacks, and
 * attaches or detaches those callbacks. Registration covers only the given node. Unregistration
 * first recurses depth-first into the child fragment parents, so nested levels are detached before
 * their ancestor.
 */
package ai.belmetor.library.tracking

import androidx.fragment.app.FragmentManager

internal interface FragmentParent : ParentNode {
    fun getFragmentManager(): FragmentManager?

    fun getLifecycleCallbacks(): FragmentManager.FragmentLifecycleCallbacks?

    object CallbackRegistrar {
        fun registerCallbacks(parent: FragmentParent) {
            val manager = parent.getFragmentManager() ?: return
            val callbacks = parent.getLifecycleCallbacks() ?: return

            // Passing false limits the callbacks to this manager's own fragments, so each nested
            // manager needs its own registration.
            manager.registerFragmentLifecycleCallbacks(callbacks, false)
        }

        fun unregisterCallbacks(parent: FragmentParent) {
            parent.children.forEach {
                if (it is FragmentParent) {
                    unregisterCallbacks(it)
                }
            }
            val manager = parent.getFragmentManager() ?: return
            val callbacks = parent.getLifecycleCallbacks() ?: return

            manager.unregisterFragmentLifecycleCallbacks(callbacks)
        }
    }
}
