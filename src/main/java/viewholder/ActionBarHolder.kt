/*
 * Binds a section item into a reusable list row: a title, a subtitle that falls back to the
 * author, an optional image, and an optional tap that opens the item's section. Rows are inflated
 * through create and reused by RecyclerView, so bind resets every view it touches, including the
 * click handling.
 */
package viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImageManager
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R

/**
 * A row for one magazine (or other section) item of [section]: its image, title and description.
 * When [opensItem] is set, tapping the row opens the item's section.
 */
class ActionBarHolder private constructor(
    itemView: View,
    private val section: Section,
    private val opensItem: Boolean
) : RecyclerView.ViewHolder(itemView) {
    /**
     * These views are looked up once per row, since bind runs many times on the same view.
     */
    private val imageView: ImageView = itemView.findViewById(R.id.action_bar_row_image)
    private val titleView: TextView = itemView.findViewById(R.id.action_bar_row_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.action_bar_row_subtitle)

    /**
     * Shows [item]; [navFrom] is logged as where the user came from when the row is tapped.
     * [selected] marks the row as the current choice.
     */
    fun bind(item: FeedItem, navFrom: String, selected: Boolean) {
        titleView.text = item.title
        // The description wins. With no description, the author's display name is shown; if both
        // are null, the subtitle is null.
        val description = item.description ?: item.authorDisplayName
        subtitleView.text = description
        // The subtitle is hidden when empty, so no blank line takes space under the title.
        subtitleView.visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
        itemView.isSelected = selected
        val image = item.availableImage
        if (image != null) {
            imageView.visibility = View.VISIBLE
            ImageManager.newBuilder(itemView.context).loadImage(image).loadIntoImageView(imageView)
        } else {
            // Clearing the drawable keeps a reused row from showing the image of the item it held
            // before.
            imageView.setImageDrawable(null)
            imageView.visibility = View.GONE
        }
        val remoteId = item.remoteid
        // Taps open the item only when the holder was created to do so and the item has a remote
        // id to navigate to.
        if (opensItem && remoteId != null) {
            itemView.setOnClickListener {
                // The image's medium URL is passed when there is an image; otherwise null goes in
                // its place.
                SectionNavigator.fromSectionAndAd(remoteId, item.feedType, item.title, item.service, image?.mediumURL, null, section)
                    .launchSection(it.context, navFrom)
            }
        } else {
            // setOnClickListener makes a view clickable even for a null listener. Clickability is
            // turned off afterwards to drop the tap handling left from a previous binding.
            itemView.setOnClickListener(null)
            itemView.isClickable = false
        }
    }

    companion object {
        /** A row for items of [section], inflated for [parent]; [opensItem] makes taps open them. */
        @JvmStatic
        fun create(section: Section, parent: ViewGroup, opensItem: Boolean): ActionBarHolder {
            // attachToRoot is false: the parent only supplies the layout params, and RecyclerView
            // adds the row itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.action_bar_row, parent, false)
            return ActionBarHolder(view, section, opensItem)
        }
    }
}
