/*
 * Keeps 0, 1 or 2 as is; null and any other value map to 0.
 */
package ai.belmetor.library.sessionreplay.monitoring.mappers

import ai.belmetor.library.sessionreplay.CapturingMode

internal fun CapturingMode.Companion.toModeCode(mode: Int?): Int = when (mode) {
    0 -> 0
    1 -> 1
    2 -> 2
    else -> 0
}
