/*
 * Room dao written by hand over view_history. insert stores the valid item as JSON through
 * ValidItemJsonConverter. Both page queries go through query and readRow, which turn cursor rows
 * back into entities. Each suspend call moves to the IO dispatcher. A row whose stored JSON no
 * longer yields a valid item is logged and dropped, so a page can hold fewer than limit rows.
 */
package app.feed.holder

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.logNonFatal
import java.util.concurrent.Callable

/**
 * The implementation of [SearchHistoryDao] that Room's annotation processor would generate, over
 * the view_history table of [database]. Every call runs on the IO dispatcher. Pages are ordered
 * newest first; a [reversed] page holds the entries viewed after the given time, a forward page
 * those viewed before it.
 */
@Suppress("ClassName")
class SearchHistoryDao_Impl(private val database: RoomDatabase) : SearchHistoryDao {
    /**
     * One converter serves both writing and reading; it holds no fields.
     */
    private val converter = ValidItemJsonConverter()

    override suspend fun insert(historyEntity: ViewHistoryEntity): Long = withContext(Dispatchers.IO) {
        // The callable's result, the row id from executeInsert, becomes the return value of
        // insert.
        database.runInTransaction(Callable {
            val statement = database.compileStatement(INSERT_SQL)
            statement.bindString(1, historyEntity.id)
            statement.bindLong(2, historyEntity.timeViewedSeconds)
            // Only the raw legacy item is serialized; readRow rebuilds the valid item from it.
            statement.bindString(3, converter.toJson(historyEntity.validItem))
            // Nullable columns go through bindNullable, so a null is stored as SQL NULL.
            bindNullable(statement, 4, historyEntity.title)
            bindNullable(statement, 5, historyEntity.publisherName)
            bindNullable(statement, 6, historyEntity.domainName)
            statement.bindString(7, historyEntity.type)
            statement.executeInsert()
        })
    }

    override suspend fun getRecentHistory(timeViewedSeconds: Long, reversed: Boolean, limit: Int): List<ViewHistoryEntity> =
        withContext(Dispatchers.IO) {
            // Only the comparison sign is spliced into the SQL; the time and limit are bound as
            // arguments. Either way, rows come newest first and at most limit of them are
            // returned.
            val comparison = if (reversed) ">" else "<"
            query(
                "SELECT * FROM view_history WHERE time_viewed $comparison ? ORDER BY time_viewed DESC LIMIT ?",
                arrayOf(timeViewedSeconds, limit)
            )
        }

    override suspend fun searchHistory(timeViewedSeconds: Long, reversed: Boolean, searchString: String, limit: Int): List<ViewHistoryEntity> =
        withContext(Dispatchers.IO) {
            val comparison = if (reversed) ">" else "<"
            // Matches the text anywhere in the title, publisher or domain. SQLite's LIKE ignores
            // ASCII case, and any % or _ in the search text also act as wildcards.
            val pattern = "%$searchString%"
            query(
                "SELECT * FROM view_history WHERE time_viewed $comparison ? AND (title LIKE ? OR publisher_name LIKE ? OR domain_name LIKE ?) ORDER BY time_viewed DESC LIMIT ?",
                arrayOf(timeViewedSeconds, pattern, pattern, pattern, limit)
            )
        }

    private fun bindNullable(statement: androidx.sqlite.db.SupportSQLiteStatement, index: Int, value: String?) {
        if (value == null) statement.bindNull(index) else statement.bindString(index, value)
    }

    /** Reads the rows of [sql]; a row whose stored item no longer converts is skipped and logged. */
    private fun query(sql: String, args: Array<Any?>): List<ViewHistoryEntity> {
        // use closes the cursor even when reading throws.
        database.query(SimpleSQLiteQuery(sql, args)).use { cursor ->
            val result = ArrayList<ViewHistoryEntity>(cursor.count)
            while (cursor.moveToNext()) {
                // A row that fails to read is logged and skipped, so the remaining rows still
                // load.
                try {
                    result += readRow(cursor)
                } catch (e: Exception) {
                    logNonFatal(e)
                }
            }
            return result
        }
    }

    private fun readRow(cursor: Cursor): ViewHistoryEntity {
        // Returns null for SQL NULL, and throws when the column is missing from the result.
        fun stringOrNull(column: String): String? {
            val index = cursor.getColumnIndexOrThrow(column)
            return if (cursor.isNull(index)) null else cursor.getString(index)
        }
        // A NULL valid_item reaches fromJson as null and throws, so query skips that row. A NULL
        // item_type becomes an empty type.
        return ViewHistoryEntity(
            id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
            timeViewedSeconds = cursor.getLong(cursor.getColumnIndexOrThrow("time_viewed")),
            validItem = converter.fromJson(stringOrNull("valid_item")),
            title = stringOrNull("title"),
            publisherName = stringOrNull("publisher_name"),
            domainName = stringOrNull("domain_name"),
            type = stringOrNull("item_type") ?: "",
        )
    }

    companion object {
        /**
         * With OR REPLACE, a row that breaks a uniqueness constraint replaces the existing row
         * instead of failing the insert.
         */
        private const val INSERT_SQL =
            "INSERT OR REPLACE INTO `view_history` (`id`,`time_viewed`,`valid_item`,`title`,`publisher_name`,`domain_name`,`item_type`) VALUES (?,?,?,?,?,?,?)"

        /**
         * The provided type converters this dao needs from the database builder: none, it makes
         * its own [ValidItemJsonConverter].
         */
        val requiredConverters: List<Class<*>> = emptyList()
    }
}
