/*
 * Inflates one dropdown list row and keeps references to its title, description, icon and
 * selected-icon views, so a caller can fill the row without looking the views up again.
 */
package app.ads2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import resources.R

class ActionListItemHolder(parent: ViewGroup) {
    val itemView: View


    val titleView: TextView
    val descriptionView: TextView
    val iconView: ImageView
    val selectedIconView: View

    init {
        // With attachToRoot false the parent's layout params are applied, but the row is not added
        // to the parent; the caller must add it or return it from an adapter.
        itemView = LayoutInflater.from(parent.context).inflate(R.layout.action_bar_dropdown_list_item, parent, false)
        titleView = itemView.findViewById<View>(R.id.action_list_item_title) as TextView
        descriptionView = itemView.findViewById<View>(R.id.action_list_item_description) as TextView
        iconView = itemView.findViewById<View>(R.id.action_list_item_icon) as ImageView
        selectedIconView = itemView.findViewById(R.id.action_list_item_selected_icon)
    }
}
