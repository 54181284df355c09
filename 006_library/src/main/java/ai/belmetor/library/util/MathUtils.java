package ai.belmetor.library.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;

/**
 * Static methods that can be used to perform math operations and calculations
 */
public class MathUtils {

    /**
     * Calculate what the amount is out of the given percentage
     *
     * @param outOf      an amount
     * @param percentage a percentage from the number given
     * @return the amount that represents the percentage from given amount
     */
    public static int getPercentageOf(final int outOf, final int percentage) {
        // Multiplying first means truncation happens once, so (7, 50) gives 3. The product can
        // overflow int for large inputs.
        return (outOf * percentage) / 100;
    }

    /**
     * Calculate what the amount is out of the given percentage
     *
     * @param outOf      an amount
     * @param percentage a percentage from the amount given
     * @return the amount that represents the percentage from given amount
     */
    public static float getPercentageOf(final float outOf, final int percentage) {
        return (outOf * percentage) / 100f;
    }

    /**
     * Calculate what the amount is out of the given percentage
     *
     * @param outOf      an amount
     * @param percentage a percentage from the number given
     * @return the amount that represents the percentage from given amount
     */

    public static long getPercentageOf(final long outOf, final int percentage) {
        // Same order as the int version. outOf * percentage can overflow long.
        return (outOf * percentage) / 100L;
    }

    /**
     * Calculate what the amount is out of the given percentage
     *
     * @param outOf      an amount
     * @param percentage a percentage from the number given
     * @return the amount that represents the percentage from given amount
     */
    public static double getPercentageOf(final double outOf, final int percentage) {
        return (outOf * percentage) / 100d;
    }

    /**
     * This method is used to calculate random value of limit of passed value
     *
     * @param limit - passed value
     * @return - new calculated value
     */
    public static double generateRandomNumber(double limit) {
        Random generator = new Random();
        // nextDouble is in [0, 1), but HALF_UP rounding to two places can return limit itself.
        return round(generator.nextDouble() * limit, 2);
    }

    public static double round(double value, int places) {
        // Negative places are rejected before setScale.
        if (places < 0) throw new IllegalArgumentException();

        // valueOf uses the double's shortest decimal string, so 2.675 rounds to 2.68 rather than
        // the 2.67 its exact binary value would give.
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
