/*
 * Lays out media items as equal-width tiles in one horizontal row. Every setMedia call builds a
 * fresh FLMediaView per item and starts that tile's image load through ImageManager.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.ads2.ImageManager
import com.flipboard.data.models.ValidImage

/**
 * A row of media tiles sharing the space equally: one [FLMediaView] per media item, each loaded
 * with its image. A tap on a tile reports the tile's position.
 */
class FLMediaViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** What one tile shows. */
    sealed class MediaItem {
        /** A still image. */
        class Image(val image: ValidImage) : MediaItem()
    }

    private val spacing = (2 * resources.displayMetrics.density).toInt()

    init {
        orientation = HORIZONTAL
    }

    /**
     * Shows [media], one tile each, replacing the earlier tiles. [onMediaClicked] hears the
     * position of a tapped tile (no listener: tiles don't take taps); [placeholderResId] is shown
     * while an image loads (null: nothing).
     */
    fun setMedia(media: List<MediaItem>, onMediaClicked: ((Int) -> Unit)?, placeholderResId: Int?) {
        removeAllViews()
        media.forEachIndexed { index, item ->
            val tile = FLMediaView(context)
            // Width 0 with weight 1 splits the row evenly. Example: three tiles in 300 pixels at
            // density 2 leave 300 - 2 * 4 = 292 pixels for the tiles, about 97 each.
            val params = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            // The gap goes only before the second and later tiles, so the row's outer edges have
            // none.
            if (index > 0) {
                params.marginStart = spacing
            }
            addView(tile, params)
            when (item) {
                is MediaItem.Image -> {
                    var request = ImageManager.newBuilder(context)
                    if (placeholderResId != null) {
                        request = request.placeholderRes(placeholderResId)
                    }
                    request.loadValidImage(item.image).loadInto(tile)
                }
            }
            // Each listener keeps its own index, so the callback gets the position of the tile
            // that was tapped.
            if (onMediaClicked != null) {
                tile.setOnClickListener { onMediaClicked(index) }
            } else {
                tile.isClickable = false
            }
        }
        // An empty list hides the whole row rather than leaving an empty strip.
        visibility = if (media.isEmpty()) View.GONE else View.VISIBLE
    }
}
