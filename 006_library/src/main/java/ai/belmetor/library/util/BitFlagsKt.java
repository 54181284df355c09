/*
 * Int bit-flag helpers: addFlag ORs bits in, and hasFlag is true only when every bit of the mask
 * is set.
 */
package ai.belmetor.library.util;

public abstract class BitFlagsKt {

    public static final int addFlag(int $this$addFlag, int flag) {
        return $this$addFlag | flag;
    }

    public static final boolean hasFlag(int $this$hasFlag, int bit) {
        return ($this$hasFlag & bit) == bit;
    }
}
