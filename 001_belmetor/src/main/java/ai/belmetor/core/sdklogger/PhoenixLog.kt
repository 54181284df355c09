package ai.belmetor.core.sdklogger

import androidx.annotation.RestrictTo

/**
 * Internal helper that composes the canonical `"phx-<area>: <statement>"`
 * message shared by the level helpers below.
 */
private fun phxMessage(
    area: String,
    statement: String,
): String = "phx-$area: $statement"

/**
 * Log [statement] at the `VERBOSE` level under tag [tag], with the
 * message body prefixed with `"phx-<area>: "`.
 *
 * Equivalent to `v(tag, "phx-$area: $statement")`.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun ILogger.verbose(
    tag: String,
    area: String,
    statement: String,
): Unit = v(tag, phxMessage(area, statement))

/**
 * Log [statement] at the `DEBUG` level under tag [tag], with the
 * message body prefixed with `"phx-<area>: "`.
 *
 * Equivalent to `d(tag, "phx-$area: $statement")`.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun ILogger.debug(
    tag: String,
    area: String,
    statement: String,
): Unit = d(tag, phxMessage(area, statement))

/**
 * Log [statement] at the `INFO` level under tag [tag], with the
 * message body prefixed with `"phx-<area>: "`.
 *
 * Equivalent to `i(tag, "phx-$area: $statement")`.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun ILogger.info(
    tag: String,
    area: String,
    statement: String,
): Unit = i(tag, phxMessage(area, statement))

/**
 * Log [statement] at the `WARN` level under tag [tag], with the
 * message body prefixed with `"phx-<area>: "`.
 *
 * Equivalent to `w(tag, "phx-$area: $statement")`.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun ILogger.warn(
    tag: String,
    area: String,
    statement: String,
): Unit = w(tag, phxMessage(area, statement))

/**
 * Log [statement] at the `ERROR` level under tag [tag], with the
 * message body prefixed with `"phx-<area>: "`.
 *
 * Equivalent to `e(tag, "phx-$area: $statement")`.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun ILogger.error(
    tag: String,
    area: String,
    statement: String,
): Unit = e(tag, phxMessage(area, statement))

/**
 * Log [statement] at the `ERROR` level under tag [tag] with a
 * [throwable] attached, message body prefixed with
 * `"phx-<area>: "`.
 *
 * Equivalent to `e(tag, "phx-$area: $statement", throwable)`.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun ILogger.error(
    tag: String,
    area: String,
    statement: String,
    throwable: Throwable,
): Unit = e(tag, phxMessage(area, statement), throwable)

/**
 * Log [statement] at the `PERSIST` level under tag [tag], with the
 * message body prefixed with `"phx-<area>: "`.
 *
 * Equivalent to `p(tag, "phx-$area: $statement")`.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun ILogger.persist(
    tag: String,
    area: String,
    statement: String,
): Unit = p(tag, phxMessage(area, statement))
