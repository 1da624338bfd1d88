/*
 * Suspending storage for view-history entries: insert returns a Long, and both queries return
 * lists capped by limit.
 */
package app.feed.holder

interface SearchHistoryDao {
    suspend fun insert(historyEntity: ViewHistoryEntity): Long

    suspend fun getRecentHistory(timeViewedSeconds: Long, reversed: Boolean, limit: Int): List<ViewHistoryEntity>

    suspend fun searchHistory(timeViewedSeconds: Long, reversed: Boolean, searchString: String, limit: Int): List<ViewHistoryEntity>
}
