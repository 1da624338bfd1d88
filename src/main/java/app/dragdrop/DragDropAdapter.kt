/*
 * An ItemTouchHelper callback for reordering by drag only: swipes are off, and a row moves only if
 * the listener allows both it and the row it passes over. Two values are kept between the start
 * and the end of a drag: the start position and the last row hovered. onSelectedChanged sets them,
 * and clearView reads and then clears them. Hover swaps are passed on as they happen, while the
 * final move is reported only if the row ends somewhere new.
 */
package app.dragdrop

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the user reorder a list by dragging its rows (or a grid's tiles). While a row is dragged
 * over others the [listener] moves it in its data ([DragDropListener.onDragHover]); when it is
 * dropped somewhere else the listener is told the whole move once ([DragDropListener.onMove]).
 * With [longPressDragEnabled] a long press starts the drag; otherwise the list starts it itself
 * (for example from a drag handle, through [ItemTouchHelper.startDrag]).
 */
class DragDropAdapter(
    private val listener: DragDropListener,
    private val layoutManager: RecyclerView.LayoutManager,
    private val longPressDragEnabled: Boolean
) : ItemTouchHelper.Callback() {

    interface DragDropListener {
        /** Whether [viewHolder]'s row may be dragged. */
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean

        /** The dragged row was dropped: it moved from [fromPosition] to [toPosition]. */
        fun onMove(
            fromPosition: Int,
            draggedItemViewHolder: RecyclerView.ViewHolder,
            toPosition: Int,
            dropPositionViewHolder: RecyclerView.ViewHolder
        )

        /** A drag started or ended (an [ItemTouchHelper] action state). */
        fun onDragStateChange(state: Int)

        /** The dragged row is over [hoverOverViewHolder]'s place: swap them in the data. */
        fun onDragHover(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)
    }

    /**
     * Set when a drag begins, then read and reset to NO_POSITION when the row is released.
     */
    private var dragFromPosition = RecyclerView.NO_POSITION
    /**
     * The last row the dragged one swapped with. It stays null if the row never crossed another,
     * and then onMove is not called.
     */
    private var lastHoverViewHolder: RecyclerView.ViewHolder? = null

    override fun isLongPressDragEnabled(): Boolean = longPressDragEnabled

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // A flag set of zero means ItemTouchHelper never lets this row be dragged.
        if (!listener.canDrag(viewHolder)) {
            return 0
        }
        // Grids drag in four directions and lists only vertically; the swipe directions are always
        // 0.
        val dragFlags = if (layoutManager is GridLayoutManager) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    /**
     * Checks the target rather than the dragged row, so rows the listener refuses can neither move
     * nor be pushed aside.
     */
    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        listener.canDrag(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        lastHoverViewHolder = target
        listener.onDragHover(viewHolder, target)
        // Returning true tells ItemTouchHelper the item moved, so it relies on onDragHover having
        // moved it in the adapter.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Only the start of a drag records state. On release this is called again with
        // ACTION_STATE_IDLE and a null holder, which only reaches the listener.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragFromPosition = viewHolder.bindingAdapterPosition
            lastHoverViewHolder = null
        }
        listener.onDragStateChange(actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Reads and clears the state first, so the next drag starts clean even when no move is
        // reported.
        val fromPosition = dragFromPosition
        // After the hover swaps the holder sits in its new slot. A row picked up at 2 and swapped
        // twice downward reads 4 here, giving onMove(2, …, 4, …).
        val toPosition = viewHolder.bindingAdapterPosition
        val dropViewHolder = lastHoverViewHolder
        dragFromPosition = RecyclerView.NO_POSITION
        lastHoverViewHolder = null
        // No move is reported if either position is NO_POSITION, if the row came back to where it
        // started, or if it never hovered over another row.
        if (fromPosition != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION &&
            fromPosition != toPosition && dropViewHolder != null
        ) {
            listener.onMove(fromPosition, viewHolder, toPosition, dropViewHolder)
        }
    }
}
