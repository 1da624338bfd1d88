/*
 * Binds a VideoListItem into an item_video row: thumbnail, title, author name, formatted duration,
 * optional publisher avatar and relative timestamp. Clicking the row passes the bound video to the
 * supplied callback.
 */
package flipboard.activities

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import extensions.*
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import app.ads2.ImageManager
import resources.R
import ui.util.timeAgo
import ui.util.toSeconds
import app.feed.video.DirectVideo
import video.Video

class VideoViewHolder2(
    parent: ViewGroup,
    onClickVideo: (Video<FeedItem>) -> Unit
) : RecyclerItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false)) {

    private val mediaView = itemView.findViewById<FLMediaView>(R.id.player_item_video_media)
    private val titleView = itemView.findViewById<TextView>(R.id.player_item_video_title)
    private val durationView = itemView.findViewById<TextView>(R.id.player_item_playback_duration)
    private val publisherNameView = itemView.findViewById<TextView>(R.id.player_item_video_publisher_name)
    private val publisherAvatarView = itemView.findViewById<FLMediaView>(R.id.player_item_video_publisher_avatar)
    private val timestampView = itemView.findViewById<TextView>(R.id.player_item_video_timestamp)
    /**
     * Set in bind, so a click before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: DirectVideo<FeedItem>

    init {
        itemView.setOnClickListener {
            onClickVideo(videoItem)
        }
    }

    override fun bind(item: ListItem) {
        // Casting any other ListItem type throws ClassCastException, and after the cast item is
        // smart-cast to VideoListItem.
        item as VideoListItem
        videoItem = item.videoItem
        val context = itemView.context

        ImageManager.newBuilder(context)
            .loadValidImage(videoItem.image)
            .loadInto(mediaView)

        titleView.text = videoItem.title
        publisherNameView.text = videoItem.authorName
        // formatElapsedTime takes seconds, for example 125 becomes "02:05". A null duration passes
        // null to setTextOrGone.
        setTextOrGone(durationView, videoItem.duration?.toLong()?.let {
            DateUtils.formatElapsedTime(it)
        })

        // Visibility is set in both branches because a recycled holder may still show the previous
        // item's state.
        if (videoItem.sectionLink.image != null) {
            publisherAvatarView.visibility = View.VISIBLE
            ImageManager.newBuilder(itemView.context)
                .defaultBorder()
                .loadValidImage(videoItem.sectionLink.image)
                .loadInto(publisherAvatarView)
        } else {
            publisherAvatarView.visibility = View.GONE
        }
        // A dateCreated of zero or less becomes null, so no timestamp text is produced.
        setTextOrGone(timestampView, videoItem.item.dateCreated.takeIf { it > 0 }?.toSeconds()?.timeAgo(itemView.context, false))
    }
}
