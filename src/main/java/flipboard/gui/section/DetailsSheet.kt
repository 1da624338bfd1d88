package flipboard.gui.section

import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.FlipboardBottomSheetDialog
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import core.R

/** The bottom sheet with the details of a section: its title, description and kind. */
object DetailsSheet {
    /** What the sheet shows: [section]. */
    class Args(val section: Section)

    /** Shows the details of [args]'s section on the screen of [context]. */
    fun show(context: ActionContext, args: Args) {
        val activity = context.activity
        val section = args.section
        val padding = activity.resources.getDimensionPixelSize(R.dimen.personalize_sheet_padding)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        content.addView(TextView(activity).apply {
            text = section.title
            textSize = 20f
        })
        val description = section.metadata.description
        if (!description.isNullOrBlank()) {
            content.addView(TextView(activity).apply { text = description })
        }
        section.usageType.let { kind ->
            content.addView(TextView(activity).apply { text = activity.getString(R.string.section_details_kind_format, kind) })
        }
        val dialog = FlipboardBottomSheetDialog(activity)
        dialog.setContentView(content)
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.type, "details")
            set(UsageEvent.CommonEventData.nav_from, context.navFrom)
        }.submit()
        dialog.show()
    }
}
