/*
 * Decides what a tap on expandable text does: a tap on a character before the stored cut-off index
 * fires the first callback, and any later tap fires the second callback or, when that is null,
 * flips the expanded flag.
 */
package app.ui.textview

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult

internal class ExpandableTextTapListener(
    private val layoutState: MutableState<TextLayoutResult?>,
    private val onCollapsedClick: (() -> Unit)?,
    private val onExpandedClick: (() -> Unit)?,
    private val lineCountState: MutableState<Int>,
    private val expandedState: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Before the first layout there is nothing to map the tap to, so the tap is ignored.
        val layout = layoutState.value ?: return
        // While the cut-off index is still 0, no offset is below it, so every tap takes the second
        // branch.
        if (layout.getOffsetForPosition(offset) < lineCountState.value)
            onCollapsedClick?.invoke()
        else
            onExpandedClick?.invoke() ?: run { expandedState.value = !expandedState.value }
    }
}
