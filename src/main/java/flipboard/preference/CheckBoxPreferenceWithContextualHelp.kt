/*
 * Extends a checkbox setting so that its row, each time it is bound, opens help through
 * openContextualHelp on a long press.
 */
package flipboard.preference

import android.content.Context
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder

/**
 * A checkbox setting with help: a long press on it opens the help article [helpId] of the
 * support centre (a tap toggles it as usual).
 */
open class CheckBoxPreferenceWithContextualHelp(context: Context, val helpId: String) : CheckBoxPreference(context) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The listener is set again on every bind because list rows are reused; returning true
        // consumes the long press, so the click that toggles the box does not also fire.
        holder.itemView.setOnLongClickListener { view: View ->
            openContextualHelp(view.context, helpId)
            true
        }
    }
}
