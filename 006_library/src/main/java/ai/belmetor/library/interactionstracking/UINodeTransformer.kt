/*
 * Turns a source object into a node for traversal.
 */
package ai.belmetor.library.interactionstracking

fun interface UINodeTransformer<In : Any> {
    fun transform(origin: In): IBGUINode
}
