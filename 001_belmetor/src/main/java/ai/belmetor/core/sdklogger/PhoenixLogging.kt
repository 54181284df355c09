@file:JvmName("PhoenixLogging")

package ai.belmetor.core.sdklogger

/** `verbose(logger, …)` form of [ILogger.verbose]. */
fun verbose(logger: ILogger, tag: String, area: String, statement: String) = logger.verbose(tag, area, statement)

/** `debug(logger, …)` form of [ILogger.debug]. */
fun debug(logger: ILogger, tag: String, area: String, statement: String) = logger.debug(tag, area, statement)

/** `info(logger, …)` form of [ILogger.info]. */
fun info(logger: ILogger, tag: String, area: String, statement: String) = logger.info(tag, area, statement)

/** `warn(logger, …)` form of [ILogger.warn]. */
fun warn(logger: ILogger, tag: String, area: String, statement: String) = logger.warn(tag, area, statement)

/** `error(logger, …)` form of [ILogger.error]. */
fun error(logger: ILogger, tag: String, area: String, statement: String) = logger.error(tag, area, statement)

/** `error(logger, …, throwable)` form of [ILogger.error]. */
fun error(logger: ILogger, tag: String, area: String, statement: String, throwable: Throwable) =
    logger.error(tag, area, statement, throwable)

/** `persist(logger, …)` form of [ILogger.persist]. */
fun persist(logger: ILogger, tag: String, area: String, statement: String) = logger.persist(tag, area, statement)
