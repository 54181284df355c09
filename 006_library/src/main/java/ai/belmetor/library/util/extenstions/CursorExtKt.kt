package ai.belmetor.library.util.extenstions

import ai.belmetor.library.internal.storage.cache.dbv2.IBGCursor

/** The value of [column] in the current row; throws when the column is missing. */
internal fun IBGCursor.getLong(column: String): Long = getLong(getColumnIndexOrThrow(column))

internal fun IBGCursor.getString(column: String): String? = getString(getColumnIndexOrThrow(column))
