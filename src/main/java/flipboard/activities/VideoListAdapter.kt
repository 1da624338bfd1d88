/*
 * RecyclerView adapter for a video list made of an optional current-video row, a header, and
 * either video rows or one no-more-videos row. View types are ListItemType ordinals that
 * onCreateViewHolder maps back to holders, and binding near the end calls the action handler's
 * subscribeSection.
 */
package flipboard.activities

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import app.ads2.SectionActionHandler
import app.feed.video.DirectVideo
import video.Video

class VideoListAdapter(private val actionHandler: SectionActionHandler, private val onClickVideo: (Video<FeedItem>) -> Unit) : RecyclerView.Adapter<RecyclerItemViewHolder>() {

    private val items = arrayListOf<ListItem>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal round-trips through values() in onCreateViewHolder.
        return items[position].viewType.ordinal
    }

    fun addItem(item: DirectVideo<FeedItem>) {
        items.add(VideoListItem(item))
        notifyItemInserted(items.lastIndex)
    }

    override fun onBindViewHolder(holder: RecyclerItemViewHolder, position: Int) {
        holder.bind(items[position])
        // Fires for any of the last six positions on every bind; with 20 items, positions 14
        // through 19 each call subscribeSection.
        if (position + 5 >= items.size - 1) {
            actionHandler.subscribeSection()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerItemViewHolder {
        return when (ListItemType.values()[viewType]) {
            ListItemType.CURRENT_VIDEO_INFO -> CurrentVideoViewHolder(parent, actionHandler)
            ListItemType.HEADER -> HeaderViewHolder(parent)
            ListItemType.VIDEO_ITEM -> VideoViewHolder2(parent, onClickVideo)
            ListItemType.NO_MORE_VIDEOS -> VideoViewHolder(parent)
        }
    }

    /**
     * Rebuilds the whole list, hence notifyDataSetChanged; the current-video row is added only
     * when item converts to a video item.
     */
    fun updateItems(item: FeedItem?, items: List<DirectVideo<FeedItem>>, headerTitle: String) {
        this.items.clear()
        if (item != null) {
            item.toVideoItem(false)?.let {
                this.items.add(CurrentVideoItem(it))
            }
        }
        this.items.add(HeaderListItem(headerTitle))
        if (items.isEmpty()) {
            this.items.add(NoMoreVideosListItem())
        } else {
            items.forEach { videoItem ->
                this.items.add(VideoListItem(videoItem))
            }
        }
        notifyDataSetChanged()
    }

}
