package flipboard.gui.board

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import androidx.core.content.ContextCompat.getColor
import qh.R.color as ColorRes
import qh.R.id as IdRes
import qh.R.layout as LayoutRes

/**
 * A row with an image, a title with an icon, a personalize button, a remove button and a reorder handle.
 */
class BoardItemView(context: Context) : MarginViewGroup(context) {
    val itemImageView by bindView<ImageView>(IdRes.C4)
    val titleTextView by bindView<TextView>(IdRes.F4)
    val titleIconView by bindView<View>(IdRes.E4)
    val personalizeButton by bindView<View>(IdRes.D4)
    val removeButton by bindView<ImageView>(IdRes.z4)
    val reorderHandleView by bindView<View>(IdRes.B4)

    init {
        View.inflate(context, LayoutRes.F0, this)
        setBackgroundColor(getColor(context, ColorRes.b))
    }

    /**
     * Children are placed from the start edge, which is the right edge in RTL, so the offset
     * starts at width there and at 0 otherwise.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val vGravityCenter = Gravity.CENTER_VERTICAL
        val vGravityBottom = Gravity.BOTTOM

        // layout to start, vertical center
        var offset = if (isRtl) width else 0
        offset += HELPER.layoutAtStart(itemImageView, offset, 0, height, vGravityCenter, isRtl)

        // the title line and the personalize button below it are centered together in the remaining section
        val titleTextHeight = HELPER.getOuterHeight(titleTextView)
        val titleIconHeight = HELPER.getOuterHeight(titleIconView)
        val txtHeight = maxOf(titleTextHeight, titleIconHeight)
        // determine the baseline from the height of the title line and the height of the button
        val buttonHeight = HELPER.getOuterHeight(personalizeButton)
        // Vertical space left once the title line and the button are stacked. For example, height
        // 100, txtHeight 30 and buttonHeight 20 give 50, so extraPadding is 25 and baseline is 75.
        val txtPaddingHeight = height - txtHeight - buttonHeight
        // extra padding will be split evenly at the top and bottom
        val extraPadding = txtPaddingHeight / 2
        val baseline = height - extraPadding

        // layout from baseline, up
        val vGravityBaseline = vGravityBottom

        // the personalize button sits on the baseline
        val buttonOffset = offset
        HELPER.layoutAtStart(personalizeButton, buttonOffset, 0, baseline, vGravityBaseline, isRtl)

        // the title text and icon sit above the button, each centered within the title line height
        val lineHeight = baseline - buttonHeight
        // Raises the shorter of text and icon so both center in the title line. For example,
        // txtHeight 24 and titleTextHeight 20 give 2.
        val txtPaddingWidth = (txtHeight - titleTextHeight) / 2
        val txtPaddingHeightForTitle = (txtHeight - titleIconHeight) / 2

        // the icon follows the title text
        val titleTextOffset = offset
        // The returned width advances offset so the icon starts where the title text ends.
        offset += HELPER.layoutAtStart(titleTextView, titleTextOffset, 0, lineHeight - txtPaddingWidth, vGravityBaseline, isRtl)
        HELPER.layoutAtStart(titleIconView, offset, 0, lineHeight - txtPaddingHeightForTitle, vGravityBaseline, isRtl)

        // the reorder handle and the remove button are aligned to the end, vertical center
        offset = if (isRtl) 0 else width
        // End-aligned children start from the opposite edge: 0 in RTL, width otherwise.
        offset += HELPER.layoutAtEnd(reorderHandleView, offset, 0, height, vGravityCenter, isRtl)
        HELPER.layoutAtEnd(removeButton, offset, 0, height, vGravityCenter, isRtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // w sums the outer widths of the fixed children and is passed as used width, so the title
        // gets only what remains.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var w: Int

        measureChildNoMargins(itemImageView, widthMeasureSpec, heightMeasureSpec)
        w = HELPER.getOuterWidth(itemImageView)

        measureChildNoMargins(removeButton, widthMeasureSpec, heightMeasureSpec)
        w += HELPER.getOuterWidth(removeButton)

        measureChildNoMargins(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        w += HELPER.getOuterWidth(reorderHandleView)

        // the personalize button shares its column with the title, so its width is not added
        measureChildWithMargins(personalizeButton, widthMeasureSpec, w, heightMeasureSpec, 0)

        measureChildNoMargins(titleIconView, widthMeasureSpec, heightMeasureSpec)
        w += HELPER.getOuterWidth(titleIconView)

        // Measured last, so its width is what the image, remove button, handle and icon leave.
        measureChildWithMargins(titleTextView, widthMeasureSpec, w, heightMeasureSpec, 0)
    }
}
