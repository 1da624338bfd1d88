/*
 * Base for one unit of database work. A subclass's execute calls query to run SQL against db and
 * reads the resulting cursor with getBlob. Only one cursor is open at a time, because each query
 * closes the previous one. close releases the cursor and drops the database reference.
 */
package flipboard.service

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Work on one table of the app database, run through FlipboardManager.runDatabaseOperation,
 * which fills in [db] and [table] before calling [execute] and closes [cursor] afterwards.
 */
abstract class DatabaseOperation {
    @JvmField
    var table: String = ""

    @JvmField
    var db: SQLiteDatabase? = null

    /** The result of the last [query]; null before the first one. */
    @JvmField
    var cursor: Cursor? = null

    abstract fun execute()

    /**
     * Runs [sql] with its "?" placeholders bound to [args] and keeps the result in [cursor],
     * closing the previous one.
     */
    fun query(sql: String, vararg args: String?): Cursor {
        val database = db ?: throw IllegalStateException("DatabaseOperation run outside runDatabaseOperation")
        // A subclass that queries twice loses the first result here, so it must read each cursor
        // before the next query.
        cursor?.close()
        return database.rawQuery(sql, args).also { cursor = it }
    }

    /** The blob in [column] of the current row of [cursor], matched without regard to case. */
    fun getBlob(column: String): ByteArray? {
        val c = cursor ?: return null
        // Case-insensitive scan, so "BLOB" matches a column named blob.
        val index = (0 until c.columnCount).firstOrNull { c.getColumnName(it).equals(column, ignoreCase = true) }
            ?: throw IllegalArgumentException("No column $column in $table")
        return if (c.isNull(index)) null else c.getBlob(index)
    }

    internal fun close() {
        cursor?.close()
        cursor = null
        db = null
    }
}
