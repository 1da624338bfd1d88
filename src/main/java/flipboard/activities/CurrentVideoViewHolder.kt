/*
 * View holder for the row that describes the playing video. It inflates its layout into the list's
 * parent and fills three text views from the bound item's video.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.SectionActionHandler
import extensions.setTextOrGone
import resources.R

/**
 * The row about the video being played: its title, publisher and description. The list's
 * [SectionActionHandler] is passed like to the other rows; this row shows text only.
 */
class CurrentVideoViewHolder(parent: ViewGroup, @Suppress("UNUSED_PARAMETER") actionHandler: SectionActionHandler) : RecyclerItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.player_feed_current_video, parent, false)
) {
    /**
     * The views are looked up once when the holder is made and reused on every bind.
     */
    private val titleView: TextView = itemView.findViewById(R.id.player_current_video_title)
    private val publisherView: TextView = itemView.findViewById(R.id.player_current_video_publisher)
    private val descriptionView: TextView = itemView.findViewById(R.id.player_current_video_description)

    /**
     * The cast throws if an item other than CurrentVideoItem is bound here.
     */
    override fun bind(item: ListItem) {
        val video = (item as CurrentVideoItem).videoItem
        // The title is set as it is, while publisher and description go through setTextOrGone.
        titleView.text = video.title
        setTextOrGone(publisherView, video.authorName)
        setTextOrGone(descriptionView, video.description)
    }
}
