/*
 * Builds a square tile from a TocSection. setSection fills in the background colour, the title and
 * an image loaded through ImageManager, and onMeasure keeps the tile as tall as it is wide. The
 * image covers the whole tile, and the title, at most two lines, is pinned over its bottom edge.
 * The tile keeps the last section it showed so that code holding the tile can read it back.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ads2.ImageManager
import flipboard.model.TocSection
import util.BrowserLauncher

/**
 * A square grid tile for one section of the user's table of contents: the section image over a
 * background color, with the section title along the bottom.
 */
class MagazineTileView(context: Context) : FrameLayout(context) {

    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }

    private val titleView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        val padding = BrowserLauncher.dpToPx(context, 8f)
        setPadding(padding, padding, padding, padding)
        // The black shadow under the white text keeps the title readable over light parts of the
        // image.
        setShadowLayer(4f, 0f, 1f, Color.BLACK)
    }

    /** The section shown, or null before [setSection] is called. */
    var section: TocSection? = null
        private set

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        isClickable = true
    }

    /**
     * Shows [section] on the tile. The color of [bgColorResId] fills the tile where the image is
     * missing or still loading.
     */
    fun setSection(section: TocSection, bgColorResId: Int) {
        this.section = section
        setBackgroundColor(ContextCompat.getColor(context, bgColorResId))
        // sectionTitle wins when it is set, with the plain title as the fallback, and the same
        // text is what accessibility services read out.
        titleView.text = section.sectionTitle ?: section.title
        contentDescription = titleView.text
        val imageUrl = section.image?.largestAvailableUrl ?: section.imageUrl
        // A null or empty URL clears the image, so a reused tile never keeps the previous
        // section's picture and the background colour shows instead.
        if (imageUrl.isNullOrEmpty()) {
            imageView.setImageDrawable(null)
        } else {
            ImageManager.with(context).load(imageUrl).into(imageView)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Tiles are square: the height follows the width the grid gives.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
