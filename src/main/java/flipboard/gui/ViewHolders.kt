package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

/** The view holders of the rows this list shows at the moment, top to bottom. */
fun RecyclerView.viewHolders(): List<RecyclerView.ViewHolder> =
    (0 until childCount).mapNotNull { index -> getChildViewHolder(getChildAt(index)) }
