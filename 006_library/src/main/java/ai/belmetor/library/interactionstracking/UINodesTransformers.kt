/*
 * Wraps each View in a legacy node that reuses this transformer for its children.
 */
package ai.belmetor.library.interactionstracking

import android.view.View

val LegacyViewUINodeTransformer: UINodeTransformer<View> = object : UINodeTransformer<View> {
    override fun transform(origin: View): IBGUINode = IBGLegacyViewUINode(origin, this)
}
