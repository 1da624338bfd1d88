/*
 * Inflates the tall tile layout into itself and hands its image, title and two subtitle views to
 * the fields BaseItemView declares.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import flipboard.gui.FLMediaView
import android.widget.TextView
import resources.R

/**
 * A tall item tile: a portrait image filling the tile, with the title and subtitles over its
 * lower part.
 */
class TallTile(context: Context) : BaseItemView(context) {
    init {
        // Inflating with this view as root attaches the layout's views to the tile, so the
        // findViewById calls below find them.
        View.inflate(context, R.layout.tall_tile, this)
        imageView = findViewById<FLMediaView>(R.id.tile_image)
        titleView = findViewById<TextView>(R.id.tile_title)
        primarySubTitleView = findViewById<TextView>(R.id.tile_primary_subtitle)
        secondarySubTitleView = findViewById<TextView>(R.id.tile_secondary_subtitle)
    }
}
