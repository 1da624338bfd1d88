/*
 * Shows its one child enlarged by a fixed factor while still fitting the wrapper's own size.
 * onMeasure measures the child at the wrapper's size divided by the factor, and onViewAdded scales
 * the child up by the same factor from its top-left corner, so the drawn child covers the wrapper.
 * onViewAdded must have run before onMeasure, because the lateinit child is set there.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class DfpMediaViewUpscaleWrapper(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    lateinit var child: View

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)

        // A parent width of 720 gives 720 / 1.44 = 500 for the child.
        val scaledWidth = divideByScale(parentWidth)
        val scaledHeight = divideByScale(parentHeight)

        // The parent's measure modes are kept and only the sizes shrink.
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.getMode(widthMeasureSpec))
        val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.getMode(heightMeasureSpec))

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
        // The wrapper itself keeps the full parent size.
        setMeasuredDimension(parentWidth, parentHeight)
    }

    companion object {
        // Factor by which the single child is scaled up
        private const val MEDIA_VIEW_SIZE_MULT = 1.44f

        private fun divideByScale(size: Int): Int {
            return (size.toFloat() / MEDIA_VIEW_SIZE_MULT).toInt()
        }
    }

    override fun onViewAdded(child: View) {
        // childCount already counts the view being added, so adding a second child throws.
        if (childCount > 1) {
            throw IllegalStateException("This view can only have one child")
        }
        this.child = child

        // A top-left pivot makes the scaling grow right and down, keeping the child aligned with
        // the wrapper's origin.
        child.pivotY = 0.0f
        child.scaleX = MEDIA_VIEW_SIZE_MULT
        child.pivotX = 0.0f
        child.scaleY = MEDIA_VIEW_SIZE_MULT
    }
}
