/*
 * Stateless singleton filter that matches a node whose type bit mask includes the web-view flag; a
 * null node never matches.
 */
package ai.belmetor.library.screenshot.instacapture;

import ai.belmetor.library.interactionstracking.IBGUINode;

public final class WebViewNodeFilter implements NodeFilter {
    public static final WebViewNodeFilter INSTANCE = new WebViewNodeFilter();

    private WebViewNodeFilter() {
    }

    @Override
    public boolean matches(IBGUINode node) {
        if (node != null) {
            return (node.getType() & IBGUINode.Type.WEB_VIEW) != 0;
        }

        return false;
    }
}
