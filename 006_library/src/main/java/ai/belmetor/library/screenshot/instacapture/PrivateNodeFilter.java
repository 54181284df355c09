/*
 * Singleton filter that matches a node whose own isPrivate flag is set, ignoring its type bits; a
 * null node never matches.
 */
package ai.belmetor.library.screenshot.instacapture;

import ai.belmetor.library.interactionstracking.IBGUINode;

public final class PrivateNodeFilter implements NodeFilter {
    public static final PrivateNodeFilter INSTANCE = new PrivateNodeFilter();

    private PrivateNodeFilter() {
    }

    @Override
    public boolean matches(IBGUINode node) {
        if (node != null) {
            return node.isPrivate();
        }

        return false;
    }
}
