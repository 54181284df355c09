/*
 * Static helpers that widen an int bit flag into a cumulative mask, plus a check on whether the
 * SDK state is ENABLED.
 */
package ai.belmetor.library.tracking;

import ai.belmetor.library.BelmetorState;
import ai.belmetor.library.BelmetorStateProvider;

public abstract class ReproFeatures {
    /**
     * ORs in every bit below the lowest set bit, kept to the low eight bits: 0b1000 gives 0b1111
     * (15); 0 has 32 trailing zeros, so the result is 0xFF.
     */
    public static final int toPreResumeCumulative(int $this$toPreResumeCumulative) {
        return $this$toPreResumeCumulative
                | maskBits(Integer.numberOfTrailingZeros($this$toPreResumeCumulative), 0xFF);
    }

    /**
     * Same widening but kept to bits 4 to 6: 64 (bit 6) adds 0b110000, giving 112.
     */
    public static final int toPostPauseCumulative(int $this$toPostPauseCumulative) {
        return $this$toPostPauseCumulative
                | maskBits(
                        Integer.numberOfTrailingZeros($this$toPostPauseCumulative), 0b01110000);
    }

    // Sets the lowest bitsCount bits, then keeps only those present in finale.
    private static final int maskBits(int bitsCount, int finale) {
        int i = 0;
        for (int i1 = 0; i1 < bitsCount; i1++) {
            int bitAt = 1 << i1;
            i |= bitAt;
        }
        return i & finale;
    }

    public static final boolean isSdkEnabled() {
        // Only the exact ENABLED state counts as enabled.
        if (BelmetorStateProvider.getInstance().getState() == BelmetorState.ENABLED) {
            return true;
        }
        return false;
    }
}
