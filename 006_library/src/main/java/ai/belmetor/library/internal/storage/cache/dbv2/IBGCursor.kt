package ai.belmetor.library.internal.storage.cache.dbv2

import android.database.Cursor
import android.database.CursorWrapper

/** A query result of the SDK's databases. */
class IBGCursor(cursor: Cursor) : CursorWrapper(cursor)
