/*
 * Maps an int to a boolean: only exactly 1 gives true, while 0, 2 or -1 give false.
 */
package ai.belmetor.library.util.extenstions;

public abstract class IntExtensionsKt {

    public static final boolean asBoolean(int $this$asBoolean) {
        return $this$asBoolean == 1;
    }
}
