/*
 * Spaces a horizontal list: item gaps are split in half per side, and the outer ends get
 * edgeSpace.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HorizontalSpacingDecoration(horizontalSpace: Int, private val edgeSpace: Int = horizontalSpace) : RecyclerView.ItemDecoration() {

    private val halfHorizontalSpace: Int = horizontalSpace / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter ?: return
        // Example: with horizontalSpace 16 and edgeSpace 16, the first item gets 16 left and 8
        // right, so neighbours are 16 apart. A lone item matches 0 first.
        when (parent.getChildAdapterPosition(view)) {
            0 -> outRect.set(edgeSpace, 0, halfHorizontalSpace, 0)
            adapter.itemCount - 1 -> outRect.set(halfHorizontalSpace, 0, edgeSpace, 0)
            else -> outRect.set(halfHorizontalSpace, 0, halfHorizontalSpace, 0)
        }
    }
}
