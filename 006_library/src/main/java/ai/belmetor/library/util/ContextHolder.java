/*
 * Holds an Android Context, passed at construction, in a final field.
 */
package ai.belmetor.library.util;

import android.content.Context;

public class ContextHolder {

    private final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
