package ai.belmetor.library.interactionstracking

import ai.belmetor.library.settings.SettingsManager

import android.view.View
import android.view.ViewParent

/**
 * Checks whether this view is one of the views registered as private in the settings.
 *
 * @return true if this view is a registered private view.
 */
fun View.isPrivate(): Boolean {
    val privateViews = SettingsManager.getInstance()
        .privateViews
    if (privateViews.isEmpty()) return false

    // Only the same instance matches. An equal id alone is not enough, and null entries are
    // skipped.
    return privateViews.any { view -> view != null && view.id.equals(id) && view === this }
}

/**
 * True if this view or any View ancestor is private. Parents that are not Views are passed through
 * without a check.
 */
fun View.isInPrivateScope(): Boolean {
    if (isPrivate()) {
        return true
    }

    var current: ViewParent? = parent

    while (current != null) {
        if (current is View && current.isPrivate()) {
            return true
        }

        current = current.parent
    }

    return false
}
