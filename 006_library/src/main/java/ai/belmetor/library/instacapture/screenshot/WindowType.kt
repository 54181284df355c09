/*
 * Reads a root view's window type from its layout parameters.
 */
package ai.belmetor.library.instacapture.screenshot

internal val RootViewInfo.windowType: Int
    get() = layoutParams.type
