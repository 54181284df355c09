/*
 * Converts the clock's nanoTime reading to whole milliseconds by truncating division by 1,000,000.
 */
package ai.belmetor.core.transport

import ai.belmetor.core.platform.Clock

public fun Clock.nowMillis(): Long = this.nanoTime / 1000000L
