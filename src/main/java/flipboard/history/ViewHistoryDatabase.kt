/*
 * Stores viewed items in a Room database with one view_history table, and keeps that table bounded
 * and its derived columns filled. A SQL trigger is re-created each time the database opens, and
 * after every insert it trims the table to the newest rows by time_viewed. The two migrations add
 * or refresh the title, publisher and type columns by reading each row's valid_item JSON through
 * updateAllItems and writing the values back. Access goes through the lazily built instance, which
 * makes the only builder call here.
 */
package flipboard.history

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.setting
import app.feed.video.ValidItem
import util.logNonFatal
import app.feed.holder.SearchHistoryDao
import app.feed.holder.ValidItemJsonConverter
import app.feed.holder.ViewHistoryHelper

@Database(
    entities = [app.feed.holder.ViewHistoryEntity::class],
    version = 3
)
@TypeConverters(app.feed.holder.ValidItemJsonConverter::class)
abstract class ViewHistoryDatabase : RoomDatabase() {
    companion object {
        /**
         * The row limit is read from settings once, when the companion is initialized, so a limit
         * of 50 stays in this SQL until the process restarts even if the setting changes.
         */
        private val triggerSql = """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${setting.historyMaxItemCount});
            END;
        """.trimIndent()

        /**
         * A plain query over every row with no bound arguments, used by updateAllItems to scan the
         * whole table.
         */
        private val allItemsQuery = object : SupportSQLiteQuery {
            override val sql: String
                get() = "SELECT * FROM view_history"

            override val argCount: Int
                get() = 0

            override fun bindTo(statement: SupportSQLiteProgram) {
                // no bindings
            }

        }

        /**
         * Scans every row, decodes its valid_item JSON, lets updateFields fill the column values
         * and writes them back by id, all in one transaction. A row whose id, JSON or update
         * throws is logged and then dropped, because after the scan every row whose id is not in
         * updatedIds is deleted. With rows a, b and c where b fails, the delete is "id NOT IN
         * (?,?)" bound to a and c. If no row succeeds, the table is emptied.
         */
        private fun updateAllItems(db: SupportSQLiteDatabase, updateFields: (ContentValues, ValidItem<FeedItem>) -> Unit) {
            val values = ContentValues()
            db.query(allItemsQuery).use { cursor ->
                db.beginTransaction()
                val converter = ValidItemJsonConverter()
                val updatedIds = ArrayList<String>()
                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                        val oldValidItem = cursor.getString(cursor.getColumnIndex("valid_item"))
                        val validItem = converter.fromJson(oldValidItem)
                        // The same ContentValues object is reused for every row, so it is cleared
                        // to avoid carrying columns over from the previous row.
                        values.clear()
                        try {
                            updateFields(values, validItem)
                            db.update("view_history", SQLiteDatabase.CONFLICT_IGNORE, values, "id=?", arrayOf(id))
                            updatedIds.add(id)
                        } catch (e: Exception) {
                            logNonFatal(e)
                        }
                    } catch (e: Exception) {
                        logNonFatal(e)
                    }

                }

                if (updatedIds.isNotEmpty()) {
                    // remove the rows that could not be updated
                    db.delete("view_history", "id NOT IN (" + "?,".repeat(updatedIds.size - 1) + "?)", updatedIds.toTypedArray())
                } else {
                    // no row could be updated
                    db.execSQL("DELETE FROM view_history")
                }
                db.setTransactionSuccessful()
                db.endTransaction()
            }
        }

        private val triggerCallback = @Suppress("MemberVisibilityCanBePrivate") object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)

                // Dropping the trigger before creating it lets the current triggerSql replace a
                // trigger left from an earlier run, since CREATE TRIGGER IF NOT EXISTS alone would
                // keep the old limit.
                db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
                db.execSQL(triggerSql)
            }
        }

        private val migration1To2 = @Suppress("MemberVisibilityCanBePrivate") object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The schema changes run in their own transaction, which is closed before
                // updateAllItems begins a transaction of its own.
                database.beginTransaction()
                database.execSQL("ALTER TABLE view_history ADD COLUMN title TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN publisher_name TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN domain_name TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE INDEX type_index ON view_history(item_type)")
                database.setTransactionSuccessful()
                database.endTransaction()

                updateAllItems(database) { values, validItem ->
                    values.put("title", ViewHistoryHelper.getItemLabel(validItem))
                    values.put("publisher_name", ViewHistoryHelper.getPublisherName(validItem))
                    values.put("domain_name", validItem.domainName)
                    values.put("item_type", validItem.itemType)
                }
            }
        }

        private val migration2To3 = @Suppress("MemberVisibilityCanBePrivate") object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Only publisher_name is recomputed here; the other columns added in version 2
                // keep their values.
                updateAllItems(database) { values, validItem ->
                    values.put("publisher_name", ViewHistoryHelper.getPublisherName(validItem))
                }
            }
        }

        /**
         * The database is built once, on first access, with the application context from
         * FlipboardManager, and the migrations chain versions 1 to 2 and 2 to 3.
         */
        private val databaseLazy = lazy {
            Room
                    .databaseBuilder(FlipboardManager.instance.appContext, ViewHistoryDatabase::class.java, "view_history_database")
                    .addCallback(triggerCallback)
                    .addMigrations(migration1To2)
                    .addMigrations(migration2To3)
                    .build()
        }
        val instance: ViewHistoryDatabase
            get() = databaseLazy.value
    }

    abstract val dao: SearchHistoryDao

    /** Removes every entry of the view history; call it off the main thread. */
    fun clearHistory() {
        clearAllTables()
    }
}
