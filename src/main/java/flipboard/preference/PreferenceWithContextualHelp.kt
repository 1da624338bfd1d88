/*
 * Adds a help control to a settings row. The widget layout is set once at construction, and every
 * bind wires both the help button and a long press on the whole row to openContextualHelp with
 * helpId.
 */
package flipboard.preference

import android.content.Context
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import res.R

/**
 * A settings entry with a help button beside it: the button (or a long press on the entry) opens
 * the help article [helpId] of the support centre.
 */
open class PreferenceWithContextualHelp(context: Context, val helpId: String) : Preference(context) {

    init {
        widgetLayoutResource = R.layout.preference_widget_contextual_help
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(R.id.preference_contextual_help)?.setOnClickListener { openContextualHelp(context, helpId) }
        holder.itemView.setOnLongClickListener { view: View ->
            openContextualHelp(view.context, helpId)
            // Returning true consumes the long press.
            true
        }
    }
}
