/*
 * Builds a bottom sheet for a section. sectionSheetContent supplies a container headed by the
 * title. A description line is added only when it is non-blank, and a kind line formatted from
 * usageType always follows.
 */
package flipboard.gui.section

import android.widget.TextView
import flipboard.gui.FlipboardBottomSheetDialog
import flipboard.service.Section
import core.R

/** The bottom sheet with the details of a section: its title, description and kind. */
object DetailsSheet {
    /** What the sheet shows: [section]. */
    class Args(val section: Section)

    /** Shows the details of [args]'s section on the screen of [context]. */
    fun show(context: ActionContext, args: Args) {
        val activity = context.activity
        val section = args.section
        val content = sectionSheetContent(activity, section.title)
        val description = section.metadata.description
        if (!description.isNullOrBlank()) {
            content.addView(TextView(activity).apply { text = description })
        }
        section.usageType.let { kind ->
            content.addView(TextView(activity).apply { text = activity.getString(R.string.section_details_kind_format, kind) })
        }
        val dialog = FlipboardBottomSheetDialog(activity)
        dialog.setContentView(content)
        /**
         * The showing is logged with the caller's navFrom before the dialog appears.
         */
        logSectionSheetShown(section, "details", context.navFrom)
        dialog.show()
    }
}
