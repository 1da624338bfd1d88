/*
 * Rebuilds every avatar view from the stored list whenever the list or the size changes, so the
 * two setters may be called in either order. Each face after the first is pulled left by a
 * negative start margin of a third of the size. Drawing order is reversed so that earlier faces
 * cover later ones.
 */
package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import app.ads2.ImageManager
import flipboard.gui.section.AvatarDrawables

/**
 * A row of round avatars that overlap each other by a third of their size, the first one on top,
 * e.g. the contributors of a magazine. Each face shows its image, or a badge with the person's
 * initial while it loads and when there is no image.
 */
class OverlappingFacePileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /** One face of the pile: the person's [name] and the URL of their avatar image. */
    data class FacePile(val name: String?, val imageUrl: String?)

    /**
     * Holds 32 dp in pixels until setAvatarSize is called.
     */
    private var avatarSize: Int = (32 * resources.displayMetrics.density).toInt()
    private var faces: List<FacePile> = emptyList()

    init {
        orientation = HORIZONTAL
        // Later children are drawn on top by default; reversing the order keeps the first face on
        // top of the ones after it.
        isChildrenDrawingOrderEnabled = true
    }

    /** Sets the width and height (px) of each avatar and lays the faces out again. */
    fun setAvatarSize(sizePx: Int) {
        avatarSize = sizePx
        render()
    }

    /** Shows [facePileList], in order, replacing the faces shown before. */
    fun setFacePileList(facePileList: List<FacePile>) {
        // A copy is kept, so later changes to the caller's list do not show until the next call.
        faces = facePileList.toList()
        render()
    }

    /**
     * Draws the children from last to first. With three children, drawing position 0 gets child 2
     * and position 2 gets child 0.
     */
    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int =
        childCount - 1 - drawingPosition

    private fun render() {
        removeAllViews()
        // Uses integer division: 48 px avatars overlap by 16 px, and avatars under 3 px do not
        // overlap at all.
        val overlap = avatarSize / 3
        faces.forEachIndexed { index, face ->
            val imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.contentDescription = face.name
            val params = LayoutParams(avatarSize, avatarSize)
            if (index > 0) {
                params.marginStart = -overlap
            }
            addView(imageView, params)
            val placeholder = AvatarDrawables.defaultAvatar(context, face.name, avatarSize)
            val url = face.imageUrl
            if (url.isNullOrEmpty()) {
                imageView.setImageDrawable(placeholder)
            } else {
                ImageManager.with(context).circleCrop().placeholder(placeholder).load(url).into(imageView)
            }
        }
    }
}
