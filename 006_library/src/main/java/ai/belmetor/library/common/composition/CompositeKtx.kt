package ai.belmetor.library.common.composition

internal typealias InheritanceChecker<T> = (T) -> Boolean

/**
 * Performs the condition test on this item and then on each next child along its parent-child chain.
 */
internal inline fun <T> Composite<*>.any(condition: InheritanceChecker<T>): Boolean {
    // The receiver itself is tested first.
    var currentItem: Any? = this
    while (currentItem != null) {
        if (currentItem.validate(condition)) return true
        // An item that is not a Composite ends the walk after it has been tested.
        currentItem = currentItem.nextChild()
    }
    return false
}

/**
 * The cast is unchecked; a null item yields false without calling the condition.
 */
internal inline fun <T> Any?.validate(condition: InheritanceChecker<T>): Boolean =
    this?.takeIf { item -> condition(item as T) }?.let { true } ?: false

internal fun Any.nextChild(): Any? = (this as? Composite<*>)?.child()
