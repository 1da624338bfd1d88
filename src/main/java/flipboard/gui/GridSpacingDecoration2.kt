/*
 * Gives each item in a GridLayoutManager left and right insets that depend on its columns, so that
 * all columns lose the same total width, and adds top spacing to later rows. Both spacings default
 * to 2dp converted to pixels.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.BrowserLauncher

class GridSpacingDecoration2(
    context: Context,
    private val spanCount: Int,
    private val horizontalSpacingPx: Int = BrowserLauncher.dpToPx(context, 2f),
    private val verticalSpacingPx: Int = BrowserLauncher.dpToPx(context, 2f)
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val itemPosition = parent.getChildAdapterPosition(view)
        // Any other layout manager leaves the offsets untouched.
        val lm = parent.layoutManager as? GridLayoutManager ?: return
        val spanIndex = lm.spanSizeLookup.getSpanIndex(itemPosition, spanCount)
        val spanSize = lm.spanSizeLookup.getSpanSize(itemPosition)

        // Example with spanCount 3 and 6px spacing: columns 0, 1 and 2 get left 0, 2, 4 and right
        // 4, 2, 0. Each item loses 4px, and every gap between columns is 6px; integer division
        // rounds when the spacing is not a multiple of spanCount.
        val leftSpaceIndex = spanIndex % spanCount
        val rightSpaceIndex = (spanIndex + spanSize - 1) % spanCount
        val leftSpace = leftSpaceIndex * horizontalSpacingPx / spanCount
        val rightSpace = horizontalSpacingPx - (rightSpaceIndex + 1) * horizontalSpacingPx / spanCount

        // In RTL the grid is mirrored, so the two insets swap sides.
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.left = rightSpace
            outRect.right = leftSpace
        } else {
            outRect.left = leftSpace
            outRect.right = rightSpace
        }
        // With single-span items, position exceeds span index for every row but the first, so only
        // the first row gets no top spacing.
        if (itemPosition > spanIndex) {
            outRect.top = verticalSpacingPx.toInt()
        }
    }
}
