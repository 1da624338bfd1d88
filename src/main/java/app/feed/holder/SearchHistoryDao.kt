package app.feed.holder

/**
 * Every call suspends, so it must run in a coroutine.
 */
interface SearchHistoryDao {
    suspend fun insert(historyEntity: ViewHistoryEntity): Long

    suspend fun getRecentHistory(timeViewed: Long, isNewerThan: Boolean, limit: Int): List<ViewHistoryEntity>

    suspend fun searchHistory(timeViewed: Long, isNewerThan: Boolean, searchString: String, limit: Int): List<ViewHistoryEntity>
}
