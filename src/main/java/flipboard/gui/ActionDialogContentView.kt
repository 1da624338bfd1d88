/*
 * Builds a vertical dialog body by inflating a layout into itself and exposing its title,
 * description and two buttons for a builder to fill. Padding is 24dp on the sides and top and half
 * that at the bottom.
 */
package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import core.R
import util.getThemeColor

/**
 * The body of an action dialog: a title, a description and up to two buttons. Both buttons start
 * hidden; ActionDialogBuilder shows the ones it gives an action.
 */
class ActionDialogContentView(context: Context) : LinearLayout(context) {
    val titleTextView: TextView
    val descriptionTextView: TextView
    val actionButtonPrimary: Button
    val actionButtonSecondary: Button

    init {
        orientation = VERTICAL
        // 24dp in pixels; for example, density 2.0 gives 48px on the sides and top and 24px at the
        // bottom.
        val padding = (24 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding / 2)
        // The window behind is transparent, so the body paints the theme's background itself.
        setBackgroundColor(context.getThemeColor(android.R.attr.colorBackground))
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below find them; each id must exist in that layout.
        LayoutInflater.from(context).inflate(R.layout.action_dialog_content_view, this, true)
        titleTextView = findViewById(R.id.action_dialog_title)
        descriptionTextView = findViewById(R.id.action_dialog_description)
        actionButtonPrimary = findViewById(R.id.action_dialog_primary_button)
        actionButtonSecondary = findViewById(R.id.action_dialog_secondary_button)
    }
}
