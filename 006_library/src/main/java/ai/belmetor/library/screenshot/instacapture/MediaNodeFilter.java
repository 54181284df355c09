/*
 * Stateless singleton filter that matches a node whose type bit mask includes the media flag; a
 * null node never matches.
 */
package ai.belmetor.library.screenshot.instacapture;

import ai.belmetor.library.interactionstracking.IBGUINode;

public final class MediaNodeFilter implements NodeFilter {
    public static final MediaNodeFilter INSTANCE = new MediaNodeFilter();

    private MediaNodeFilter() {
    }

    @Override
    public boolean matches(IBGUINode node) {
        if (node != null) {
            return (node.getType() & IBGUINode.Type.MEDIA) != 0;
        }

        return false;
    }
}
