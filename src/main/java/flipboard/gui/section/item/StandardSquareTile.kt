/*
 * Inflates the square tile layout into itself and points the inherited image, title and two
 * subtitle fields at the views found in it by id.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import flipboard.gui.FLMediaView
import android.widget.TextView
import resources.R

/**
 * A square item tile: the item's image on top, its title and two subtitle lines below.
 */
class StandardSquareTile(context: Context) : BaseItemView(context) {
    init {
        // Inflation must come first, because the lookups below only find views once the layout is
        // attached to this view.
        View.inflate(context, R.layout.standard_square_tile, this)
        imageView = findViewById<FLMediaView>(R.id.tile_image)
        titleView = findViewById<TextView>(R.id.tile_title)
        primarySubTitleView = findViewById<TextView>(R.id.tile_primary_subtitle)
        secondarySubTitleView = findViewById<TextView>(R.id.tile_secondary_subtitle)
    }
}
