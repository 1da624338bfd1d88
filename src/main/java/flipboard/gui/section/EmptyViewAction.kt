package flipboard.gui.section

import android.view.View

/**
 * Click action that does nothing.
 */
object EmptyViewAction : (View) -> Unit {
    override fun invoke(view: View) {
        handleClick(view)
    }

    /**
     * Both invoke and direct calls end here and have no effect.
     */
    fun handleClick(view: View) {

    }
}
