/*
 * Loads view-history pages for Paging, from recent history or from a search when a search string
 * is set. The key's sign picks the direction: a negative key means a reversed query from its
 * absolute timestamp. Any exception becomes LoadResult.Error.
 */
package app.feed.holder

import androidx.paging.PagingSource
import androidx.paging.PagingState

class ViewHistoryPagingSource(
    private val viewHistoryDao: SearchHistoryDao,
    private var searchString: String?
) : PagingSource<Long, ViewHistoryEntity>() {
    override suspend fun load(params: LoadParams<Long>): LoadResult<Long, ViewHistoryEntity> {
        return try {
            // A null key, as on first load or refresh, becomes -1, which gives a reversed query
            // from timestamp 1.
            var timeViewedSeconds = params.key ?: -1L
            val searchString = this.searchString
            var reversed = false
            if (timeViewedSeconds < 0) {
                timeViewedSeconds *= -1
                reversed = true
            }
            val items = if (searchString == null) {
                viewHistoryDao.getRecentHistory(
                    timeViewedSeconds = timeViewedSeconds,
                    reversed = reversed,
                    limit = params.loadSize
                )
            } else {
                viewHistoryDao.searchHistory(
                    timeViewedSeconds = timeViewedSeconds,
                    reversed = reversed,
                    searchString = searchString,
                    limit = params.loadSize
                )
            }
            // Example: items viewed at 500 then 400 give prevKey -500 and nextKey 400. An empty
            // page gives null for both, which ends paging in both directions.
            val prevKey = items.firstOrNull()?.let { it.timeViewedSeconds * -1 }
            val nextKey = items.lastOrNull()?.timeViewedSeconds
            LoadResult.Page(
                data = items,
                prevKey = prevKey,
                nextKey = nextKey,
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    override fun getRefreshKey(state: PagingState<Long, ViewHistoryEntity>): Long? {
        return -1L
    }
}
