/*
 * Predicate over UI nodes, with a singleton factory that maps a screenshot type to one shared
 * filter: 2 private, 3 input field, 4 label, 5 media, 6 web view.
 */
package ai.belmetor.library.screenshot.instacapture;

import ai.belmetor.library.interactionstracking.IBGUINode;

public interface NodeFilter {
    boolean matches(IBGUINode node);

    final class NodeFilterFactory {
        static final NodeFilterFactory INSTANCE = new NodeFilterFactory();

        private NodeFilterFactory() {
        }

        public final NodeFilter forType(int screenshotType) {
            switch (screenshotType) {
                case 2:
                    return PrivateNodeFilter.INSTANCE;
                case 4:
                    return LabelNodeFilter.INSTANCE;
                case 3:
                    return InputFieldNodeFilter.INSTANCE;
                case 5:
                    return MediaNodeFilter.INSTANCE;
                case 6:
                    return WebViewNodeFilter.INSTANCE;
                // Any other type, such as 0 or 1, yields null, so callers must handle having no
                // filter.
                default:
                    return null;
            }
        }
    }

    NodeFilter.NodeFilterFactory FACTORY = NodeFilter.NodeFilterFactory.INSTANCE;
}
