/*
 * Base spinner listener that leaves onItemSelected abstract and makes onNothingSelected a no-op,
 * so subclasses handle only an actual pick.
 */
package flipboard.gui

import android.view.View
import android.widget.AdapterView

/**
 * A spinner selection listener for callers that only care about a picked item: clearing the
 * selection is ignored.
 */
abstract class ItemSelectedListener : AdapterView.OnItemSelectedListener {
    abstract override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long)

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
