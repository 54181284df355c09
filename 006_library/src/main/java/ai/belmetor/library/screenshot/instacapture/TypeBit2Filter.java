package ai.belmetor.library.screenshot.instacapture;

import ai.belmetor.library.interactionstracking.IBGUINode;

public final class TypeBit2Filter implements NodeFilter {
    public static final TypeBit2Filter INSTANCE = new TypeBit2Filter();

    private TypeBit2Filter() {
    }

    @Override
    public boolean matches(IBGUINode node) {
        if (node != null) {
            // Any node type with bit 2 set matches: 3 & 2 = 2 matches, 5 & 2 = 0 does not. A null
            // node never matches.
            return (node.getType() & IBGUINode.Type.INPUT_FIELD) != 0;
        }

        return false;
    }
}
