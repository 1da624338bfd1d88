/*
 * Builds the SQLite open helper for the view history database from the builder's configuration,
 * and supplies Room with its dao, invalidation tracker and clear-all step. On open, RoomOpenHelper
 * decides through the delegate whether to create the view_history table, migrate it or drop it,
 * and then checks the result against the expected columns. The dao is made once, lazily, and
 * shared.
 */
package flipboard.history

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomMasterTable
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.feed.holder.SearchHistoryDao
import app.feed.holder.SearchHistoryDao_Impl

/**
 * The implementation of [ViewHistoryDatabase] that Room's annotation processor would generate:
 * Room.databaseBuilder finds it by name ("<database class>_Impl"). It creates the version 3 schema
 * of the view_history table, runs the callbacks and migrations the builder was given, and hands
 * out the [SearchHistoryDao].
 */
@Suppress("ClassName")
class ViewHistoryDatabase_Impl : ViewHistoryDatabase() {

    /**
     * Set once under the lock in dao; volatile, so a thread that skips the lock sees a fully built
     * instance.
     */
    @Volatile
    private var daoInstance: SearchHistoryDao? = null

    override val dao: SearchHistoryDao
        get() = daoInstance ?: synchronized(this) {
            // Checks again inside the lock, so two threads racing here still share one
            // SearchHistoryDao_Impl.
            daoInstance ?: SearchHistoryDao_Impl(this).also { daoInstance = it }
        }

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // RoomOpenHelper compares VERSION and the hashes with what the opened file records, and
        // calls the delegate's create, migrate and validate steps to match.
        val openCallback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(VERSION) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL(CREATE_TABLE_SQL)
                db.execSQL(CREATE_INDEX_SQL)
                db.execSQL(RoomMasterTable.CREATE_QUERY)
                // Records the identity hash in room_master_table so the next open can tell whether
                // the schema on disk matches.
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH))
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `view_history`")
                // Callbacks hear of the destructive migration only after the table is gone.
                mCallbacks?.forEach { it.onDestructiveMigration(db) }
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                mCallbacks?.forEach { it.onCreate(db) }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // Stored before the tracker and the callbacks run, so they can already use the
                // database.
                mDatabase = db
                internalInitInvalidationTracker(db)
                mCallbacks?.forEach { it.onOpen(db) }
            }

            override fun onPreMigrate(db: SupportSQLiteDatabase) {
                // The table has no full-text shadow tables, so there is nothing to drop first.
            }

            override fun onPostMigrate(db: SupportSQLiteDatabase) {
                // Migrations leave the schema complete; nothing runs after them.
            }

            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
                // Only column names are checked, not their types or nullability.
                val expected = setOf("id", "time_viewed", "valid_item", "title", "publisher_name", "domain_name", "item_type")
                val found = mutableSetOf<String>()
                db.query("PRAGMA table_info(`view_history`)").use { cursor ->
                    val nameIndex = cursor.getColumnIndex("name")
                    while (cursor.moveToNext()) {
                        found += cursor.getString(nameIndex)
                    }
                }
                // Extra columns pass; a table lacking, say, item_type fails, and the message lists
                // both sets.
                return if (found.containsAll(expected)) {
                    RoomOpenHelper.ValidationResult(true, null)
                } else {
                    RoomOpenHelper.ValidationResult(false, "view_history(flipboard.history.ViewHistoryDatabase).\n Expected columns: $expected\n Found: $found")
                }
            }
        }, IDENTITY_HASH, LEGACY_HASH)
        val sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(openCallback)
            .build()
        // The factory from the builder opens the file named config.name with the callback above.
        return config.sqliteOpenHelperFactory.create(sqliteConfig)
    }

    /**
     * Only view_history is watched; the empty maps mean no shadow tables and no views.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap<String, String>(0), HashMap<String, Set<String>>(0), "view_history")

    override fun clearAllTables() {
        // Room refuses to run this on the main thread.
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `view_history`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            // Runs after the transaction ends, so the write-ahead log's contents reach the main
            // file before VACUUM.
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }

    /**
     * Names the converters the dao's implementation needs, so Room can check that the builder was
     * given them.
     */
    override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> =
        mapOf(SearchHistoryDao::class.java to SearchHistoryDao_Impl.requiredConverters)

    override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> = emptySet()

    override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

    private companion object {
        const val VERSION = 3
        // Stored in room_master_table on create; an open whose stored hash matches neither this
        // nor LEGACY_HASH fails.
        const val IDENTITY_HASH = "8a1f3c5e0d7b4e2a9c6f1b3d5e7a9c0b"
        const val LEGACY_HASH = "3e5b7d9f1a2c4e6a8b0d2f4a6c8e0b1d"
        // id is the primary key, so each viewed item has one row; title, publisher_name and
        // domain_name may be null.
        const val CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `view_history` (`id` TEXT NOT NULL, `time_viewed` INTEGER NOT NULL, `valid_item` TEXT NOT NULL, `title` TEXT, `publisher_name` TEXT, `domain_name` TEXT, `item_type` TEXT NOT NULL, PRIMARY KEY(`id`))"
        // Indexes item_type for queries that pick rows by type.
        const val CREATE_INDEX_SQL = "CREATE INDEX IF NOT EXISTS `type_index` ON `view_history` (`item_type`)"
    }
}
