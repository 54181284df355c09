/*
 * Returns the full name of the node a subclass finds, or "NA" when no node is found or its name is
 * null.
 */
package ai.belmetor.library.tracking

internal abstract class ScreenNameResolver : ScreenNameSource {

    final override fun getScreenName(screensRoot: ParentNode): String = findScreen(screensRoot)?.getFullName() ?: "NA"

    protected abstract fun findScreen(screensRoot: ParentNode): TrackedNode?
}
