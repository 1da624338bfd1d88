/*
 * Wraps LinearLayoutManager so that a failing layout pass is logged instead of thrown.
 */
package flipboard.gui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.Logger

/**
 * A [LinearLayoutManager] for lists whose adapter data can change while a layout pass runs (as
 * comments arriving on tablets): predictive animations are off, and an inconsistency found during
 * layout is logged instead of crashing; the next layout pass picks up the new data.
 */
class FixedLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    /**
     * Without predictive animations, RecyclerView runs no pre-layout pass before the real one.
     */
    override fun supportsPredictiveItemAnimations(): Boolean = false

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Only IndexOutOfBoundsException is caught; any other error still propagates.
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Logger.main.logException(e)
        }
    }
}
