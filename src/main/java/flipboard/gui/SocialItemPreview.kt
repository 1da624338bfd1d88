/*
 * Lays out a fixed-size square image and a title of up to two lines side by side. setItem fills
 * both from a FeedItem and hides the image when the item has none.
 */
package flipboard.gui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.ImageManager
import flipboard.model.FeedItem

/**
 * A one-line preview of the item being commented on, above its comments: the item's image (when it
 * has one) beside its title, or the text of a status update.
 */
class SocialItemPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * 48 dp and 8 dp, which are 96 px and 16 px at density 2.
     */
    private val imageSizePx = (48 * resources.displayMetrics.density).toInt()
    private val paddingPx = (8 * resources.displayMetrics.density).toInt()

    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    private val titleView = TextView(context).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
        addView(imageView, LayoutParams(imageSizePx, imageSizePx).apply { marginEnd = paddingPx })
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setItem(item: FeedItem) {
        // A status shows its text; any other item shows its stripped title, or its text when there
        // is no title.
        titleView.text = if (item.isStatus) item.text else item.strippedTitle ?: item.text
        val image = item.availableImage
        if (image != null) {
            imageView.visibility = View.VISIBLE
            ImageManager.newBuilder(context).loadImage(image).into(imageView)
        } else {
            // The drawable is cleared and the view is taken out of the layout, so the title spans
            // the full width and no old image remains.
            imageView.setImageDrawable(null)
            imageView.visibility = View.GONE
        }
    }
}
