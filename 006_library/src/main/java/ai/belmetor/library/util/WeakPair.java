package ai.belmetor.library.util;

import android.util.Pair;

import java.lang.ref.WeakReference;

/**
 * This WeakPair has WeakReference to objects instead of actual objects to prevent memory leaks.
 * Because make sure to check against NULL.
 */
public class WeakPair extends Pair {

    public WeakPair(Object first, Object second) {
        // first and second are WeakReference wrappers, so callers must call get() and handle a
        // cleared null.
        super(new WeakReference<>(first), new WeakReference<>(second));
    }
}
