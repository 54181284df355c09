/*
 * Stateless singleton filter that matches a node whose type bit mask includes the input-field
 * flag; a null node never matches.
 */
package ai.belmetor.library.screenshot.instacapture;

import ai.belmetor.library.interactionstracking.IBGUINode;

public final class InputFieldNodeFilter implements NodeFilter {
    public static final InputFieldNodeFilter INSTANCE = new InputFieldNodeFilter();

    private InputFieldNodeFilter() {
    }

    @Override
    public boolean matches(IBGUINode node) {
        if (node != null) {
            return (node.getType() & IBGUINode.Type.INPUT_FIELD) != 0;
        }

        return false;
    }
}
