/*
 * Holds one layout pass of a view, with its new bounds and its bounds before the pass, as
 * layoutChangeEvents emits it.
 */
package app.view.rx

import android.view.View

data class LayoutChangeEvent(
        val view: View,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val oldLeft: Int,
        val oldTop: Int,
        val oldRight: Int,
        val oldBottom: Int
) {
    /**
     * Overrides the generated data-class toString to print under the name ViewLayoutChangeEvent.
     */
    override fun toString(): String {
        return "ViewLayoutChangeEvent(view=$view, left=$left, top=$top, right=$right, bottom=$bottom, " +
                "oldLeft=$oldLeft, oldTop=$oldTop, oldRight=$oldRight, oldBottom=$oldBottom)"
    }
}
