/*
 * Runs the block on the cursor and closes the cursor afterwards, even if the block throws.
 */
package ai.belmetor.library

import android.database.Cursor

internal inline fun <T> Cursor.safetyUse(block: (Cursor) -> T): T {
    return try {
        block(this)
    } finally {
        close()
    }
}
