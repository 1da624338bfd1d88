/*
 * Binds a FeedItem to the tile: it stores the item and the parent section on the tile, sets the
 * title and two subtitle lines, and loads the image.
 */
package flipboard.gui.section.item

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImageManager
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Holds one item tile of a [FeedItemTileAdapter]. [actionBar] shows an item in the tile.
 */
class FeedItemViewHolder(val tile: BaseItemView, private val parentSection: Section?) : RecyclerView.ViewHolder(tile) {

    val actionBar: TileBar = TileBar()

    /** Fills the tile's image and text from an item. */
    inner class TileBar {
        fun bind(item: FeedItem) {
            tile.tileItem = item
            tile.suggestedSection = parentSection
            // The stripped title is preferred; the raw title is used only when it is null.
            tile.titleView.text = item.getStrippedTitle() ?: item.title
            setLine(tile.primarySubTitleView, item.authorDisplayName)
            setLine(tile.secondarySubTitleView, item.getSourceDomain())
            val image = item.getAvailableImage()
            if (image != null) {
                // Visibility is set on every bind, so a recycled tile that had hidden its image
                // for an earlier item shows it again.
                tile.imageView.visibility = View.VISIBLE
                ImageManager.newBuilder(tile.context).loadImage(image).loadInto(tile.imageView)
            } else {
                // Hiding the view lets the text take the image's space.
                tile.imageView.visibility = View.GONE
            }
        }

        private fun setLine(view: android.widget.TextView, text: String?) {
            view.text = text
            // An empty subtitle is hidden, so it takes no space in the tile.
            view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }
}
