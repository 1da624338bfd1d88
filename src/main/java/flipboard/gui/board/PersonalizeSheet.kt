/*
 * Builds the sheet in code: a vertical layout holding a title and a follow switch that starts at
 * the user's current follow state. That state is read once when the sheet opens. On dismiss the
 * switch is compared with it, so onResult runs only for a real change and at most once per sheet.
 * A display usage event is submitted before the dialog is shown.
 */
package flipboard.gui.board

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import flipboard.activities.FlipboardActivity
import flipboard.gui.FlipboardBottomSheetDialog
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import core.R

/**
 * The bottom sheet where the user personalizes a section feed: whether the section is among the
 * sections they follow.
 */
object PersonalizeSheet {
    /**
     * Shows the sheet for [section]; [method] and [navFrom] are reported with the sheet's usage
     * event. [onResult] hears the user's follow choice when the sheet closes, if they changed it.
     */
    fun show(
        activity: FlipboardActivity,
        section: Section,
        method: UsageEvent.MethodEventData,
        navFrom: String,
        onResult: (Boolean) -> Unit
    ) {
        // This is read before the sheet shows, so toggling the switch and then toggling it back
        // leaves no result.
        val wasFollowing = FlipboardManager.instance.user.isFollowing(section)
        val padding = activity.resources.getDimensionPixelSize(R.dimen.personalize_sheet_padding)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        val title = TextView(activity).apply {
            text = activity.getString(R.string.personalize_sheet_title_format, section.title ?: "")
            textSize = 18f
        }
        content.addView(title)
        val followSwitch = SwitchCompat(activity).apply {
            text = activity.getString(R.string.personalize_follow_section)
            isChecked = wasFollowing
            gravity = Gravity.CENTER_VERTICAL
        }
        // The same padding value is the gap above the switch, so the title and the switch are
        // spaced like the edges.
        content.addView(followSwitch, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = padding
        })
        val dialog = FlipboardBottomSheetDialog(activity)
        dialog.setContentView(content)
        // The dismiss listener runs whatever closes the sheet and passes the switch's final state.
        dialog.setOnDismissListener {
            if (followSwitch.isChecked != wasFollowing) {
                onResult(followSwitch.isChecked)
            }
        }
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.method, method)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
        dialog.show()
    }
}
