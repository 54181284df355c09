package ai.belmetor.library.internal.lifecycle

import android.content.ComponentCallbacks2
import android.content.res.Configuration

/**
 * Interface for listening to component callbacks.
 * Configuration changes and low memory events have empty default implementations.
 */
internal interface ComponentCallbacksListener : ComponentCallbacks2 {
    /**
     * Only onTrimMemory is left for implementers to provide.
     */
    override fun onConfigurationChanged(newConfig: Configuration) = Unit
    override fun onLowMemory() = Unit
}
