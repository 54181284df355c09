package ai.belmetor.library.visualusersteps

import ai.belmetor.library.util.StringUtility
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * Responsible for collecting text from the visible text fields in the UI, up to
 * 4 levels of depth max below the base ViewGroup.
 *
 * @constructor Constructor for building the TextCollector from a base View.
 * @param baseView The base ViewGroup to use to collect the text.
 */
internal class ViewTextCollector(
    baseView: ViewGroup,
    private val labelTemplate: String = "UI that contains \"%s\""
) {

    private val textItems = mutableListOf<ScreenTextItem>()
    private val allViews = mutableListOf<WeakReference<View>>()
    private val firstLevelGroups = mutableListOf<WeakReference<ViewGroup>>()
    private val secondLevelGroups = mutableListOf<WeakReference<ViewGroup>>()
    private val thirdLevelGroups = mutableListOf<WeakReference<ViewGroup>>()
    private val summaryBuilder = StringBuilder()

    init {
        collectViews(baseView)
        collectTexts()
        sortItems()
    }

    /**
     * Collect views for up to 4 levels of depth.
     *
     * @param baseView Base ViewGroup for which to collect subviews.
     */
    private fun collectViews(baseView: ViewGroup) {
        // Breadth-first walk: each level's ViewGroups feed the next, and the fourth level passes
        // null, so containers found there are never descended into.
        collectChildren(baseView, firstLevelGroups)
        collectLevel(firstLevelGroups, secondLevelGroups)
        collectLevel(secondLevelGroups, thirdLevelGroups)
        collectLevel(thirdLevelGroups, null)
    }

    /**
     * Collect children from the current level and add them
     * to the allViews as well as deeperLevelViews child containers.
     *
     * @param currentLevelViews List of containers to get child views from.
     * @param deeperLevelViews Optional deeperLevelViews list if a deeperLevelViews is needed.
     */
    private fun collectLevel(
        currentLevelViews: List<WeakReference<ViewGroup>>,
        deeperLevelViews: MutableList<WeakReference<ViewGroup>>?
    ) {
        for (index in 0 until currentLevelViews.size) {
            // The MAX_CHILDREN cap is shared across all levels, so shallower views fill it first
            // and deeper levels may be skipped entirely.
            if (allViews.size < MAX_CHILDREN) {
                currentLevelViews[index].get()?.let {
                    collectChildren(it, deeperLevelViews)
                }
            } else {
                break
            }
        }
    }

    /**
     * For a given ViewGroup, collect views and add them to allViews. If
     * another ViewGroup to recurse into is found, it is added to `deeperLevelViews`.
     *
     * @param currentView View to get children for.
     * @param deeperLevelViews Optional list of containers found for recursing one level deeper.
     */
    private fun collectChildren(currentView: ViewGroup, deeperLevelViews: MutableList<WeakReference<ViewGroup>>?) {
        for (childIndex in 0 until currentView.childCount) {
            if (allViews.size < MAX_CHILDREN) {
                // ViewGroups are recorded too and count toward MAX_CHILDREN, though only TextViews
                // yield text.
                allViews.add(WeakReference(currentView.getChildAt(childIndex)))

                if (currentView.getChildAt(childIndex) !is ViewGroup)
                    continue

                deeperLevelViews?.add(WeakReference(
                    (currentView.getChildAt(childIndex) as ViewGroup)
                ))
            } else {
                break
            }
        }
    }

    /**
     * Obtain the texts from all `allViews` into `textItems` if the View is a TextView.
     */
    private fun collectTexts() {
        for (reference in allViews) {
            val textView = reference.get()

            if (textView is TextView) {
                val text = extractText(textView)
                if (!text.isNullOrEmpty()) {
                    // getLocationOnScreen fills [x, y], so left is x and top is y; ScreenTextItem
                    // takes them as top, then left.
                    val (left, top) = IntArray(2).also {
                        textView.getLocationOnScreen(it) }
                    textItems.add(ScreenTextItem(text, top, left))
                }
            }

            // Checked after each add, which grows by one at most, so textItems never exceeds
            // MAX_TEXT_ITEMS.
            if (textItems.size == MAX_TEXT_ITEMS) break
        }
    }

    /**
     * Obtain text from a given View.
     *
     * @param textView View that contains the text to retrieve.
     * @return The view's text if any, or else null.
     */
    private fun extractText(textView: TextView?): String? {
        if (ViewChecks.isDisplayed(textView) && textView != null && !ViewChecks.isExcluded(textView)
        ) {
            return textView.text.toString()
        }
        return null
    }

    /**
     * Sort `textItems` by their position on the screen.
     */
    private fun sortItems() {
        textItems.sortWith { item, otherItem -> item.compareByPosition(otherItem) }
    }

    /**
     * Build the final string to use as a label
     *
     * @return String or null
     */
    fun buildLabel(): String? {
        summaryBuilder ?: return null

        for (item in textItems) {
            val separator = " - "
            val text = item.text()

            val isNotFirst = summaryBuilder.isNotEmpty()

            // The budget covers texts plus separators, not the template. With 490 chars already
            // built, the separator leaves 7 for the next text; at 497 or more, the loop stops.
            var remaining = MAX_LABEL_LENGTH - summaryBuilder.length

            if (isNotFirst) remaining -= separator.length

            if (remaining <= 0) break

            val trimmedText = StringUtility.trimString(text, remaining)

            // The separator is added only after the budget check passes, so no trailing separator
            // is ever appended.
            if (isNotFirst) summaryBuilder.append(separator)

            summaryBuilder.append(trimmedText)
        }

        // Texts made only of whitespace pass the isNullOrEmpty check in collectTexts, but are
        // rejected here.
        return if (!summaryBuilder.isBlank()) {
            String.format(labelTemplate, summaryBuilder)
        } else {
            null
        }
    }

    private companion object {
        const val MAX_CHILDREN = 60
        const val MAX_TEXT_ITEMS = 20
        const val MAX_LABEL_LENGTH = 500
    }

}
