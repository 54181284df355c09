/*
 * Stateless singleton filter that matches a node whose type bit mask includes the label flag; a
 * null node never matches.
 */
package ai.belmetor.library.screenshot.instacapture;

import ai.belmetor.library.interactionstracking.IBGUINode;

public final class LabelNodeFilter implements NodeFilter {
    public static final LabelNodeFilter INSTANCE = new LabelNodeFilter();

    private LabelNodeFilter() {
    }

    @Override
    public boolean matches(IBGUINode node) {
        if (node != null) {
            return (node.getType() & IBGUINode.Type.LABEL) != 0;
        }

        return false;
    }
}
