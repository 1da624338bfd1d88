/*
 * Shows paged view-history entries in a list. Each row is a GenericItemViewHolder inflated from a
 * small item layout and given the shared action handler and section. getVisibleItems reads the
 * current snapshot through the layout manager's visible positions.
 */
package app.feed.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import app.R
import flipboard.service.Section
import app.ads2.SectionActionHandler

class ViewHistoryAdapter(
    private val actionHandler: SectionActionHandler,
    private val layoutManager: LinearLayoutManager,
    private val section: Section,
) : PagingDataAdapter<ViewHistoryEntity, GenericItemViewHolder>(ViewHistoryEntity.diffCallback) {

    /**
     * Returns the currently visible items, with an optional [extraItemsThreshold] to include
     * items around the visible range.
     */
    fun getVisibleItems(extraItemsThreshold: Int = 0): List<ViewHistoryEntity> {
        val count = itemCount
        // This early return is needed because coerceIn(0, count - 1) would throw on the empty
        // range when count is zero.
        if (count == 0) {
            return emptyList()
        }
        val fromPosition = (layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold).coerceIn(
            0,
            count - 1
        )
        val toPosition = (layoutManager.findLastVisibleItemPosition() + extraItemsThreshold).coerceIn(
            0,
            count - 1
        )
        // Example: visible positions 3..7 with threshold 2 and count 8 give from 1 and to 9,
        // clamped to 7, so subList(1, 8) returns seven items.
        return snapshot().items.subList(fromPosition, toPosition + 1)
    }

    override fun onBindViewHolder(holder: GenericItemViewHolder, position: Int) {
        getItem(position)?.let {
            holder.bind(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericItemViewHolder {
        return GenericItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_history_item_tiny, parent, false),
            actionHandler,
            section
        )
    }
}
