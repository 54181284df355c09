package ai.belmetor.library.internal.storage.cache.dbv2

/** All the columns of the rows of [table] that match [whereClause] (selection and its arguments); null on failure. */
internal fun IBGDbManager.kQuery(
    table: String,
    whereClause: Pair<String, List<IBGWhereArg>>? = null,
): IBGCursor? = query(table, null, whereClause?.first, whereClause?.second, null, null, null, null)

internal fun IBGDbManager.kDelete(table: String, whereClause: String, whereArgs: List<IBGWhereArg>): Int =
    delete(table, whereClause, whereArgs)

/** One placeholder per element: "(?,?,?)". */
internal fun List<String>.joinToArgs(): String = joinToString(",", "(", ")") { "?" }

internal fun List<String>.asArgs(): List<IBGWhereArg> = map { IBGWhereArg(it, true) }
