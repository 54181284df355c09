/*
 * Exposes an optional child so items can form a parent-child chain.
 */
package ai.belmetor.library.common.composition

interface Composite<T> {
    fun child(): T?
}
