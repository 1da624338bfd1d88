/*
 * Supplies a RecyclerView list of feed items, letting ListAdapter diff submitted lists with the
 * FeedItem callback. Every holder gets the same tile kind chosen at construction, whatever the
 * view type, and shares the parent section.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.model.FeedItem
import flipboard.service.Section

class FeedItemTileAdapter(
    private val adapterTileType: AdapterTileType,
    private val parentSection: Section?
) : ListAdapter<FeedItem, FeedItemViewHolder>(FeedItem.diffUtilItemCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedItemViewHolder {
        val view: BaseItemView = when (adapterTileType) {
            AdapterTileType.STANDARD_SQUARE -> StandardSquareTile(parent.context)
            AdapterTileType.TALL -> TallTile(parent.context)
        }

        return FeedItemViewHolder(view, parentSection)
    }

    override fun onBindViewHolder(holder: FeedItemViewHolder, position: Int) {
        val feedItem = getItem(position)
        // Binding only hands the item to the holder's action bar.
        holder.actionBar.bind(feedItem)
    }

}
