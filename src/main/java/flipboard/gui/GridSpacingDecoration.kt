package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration(private val spanCount: Int, private val spacingHeight: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only views whose adapter position is less than spanCount get spacingHeight on top; all others
        // get no offset.
        val top = if (parent.getChildAdapterPosition(view) < spanCount) spacingHeight else 0
        outRect.set(0, top, 0, 0)
    }
}
