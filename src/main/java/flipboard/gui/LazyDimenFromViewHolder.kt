package flipboard.gui

import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A dimension in whole pixels (getDimensionPixelSize), read from the view holder's item view
 * resources the first time the delegated property is read.
 */
fun <T : RecyclerView.ViewHolder> lazyDimenFromViewHolder(@DimenRes dimenRes: Int): LazyProperty<T, Int> =
    LazyProperty { owner, _ -> owner.itemView.resources.getDimensionPixelSize(dimenRes) }
