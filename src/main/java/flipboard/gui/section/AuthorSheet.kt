/*
 * Builds the sheet content from the section's meta, adding rows only for what is present: the
 * username, a non-blank description and a profile button. The title is the author's display name,
 * or the section title when there is none. The dialog is created before the button, so a click can
 * dismiss it before opening the profile. A usage event tagged "author" is logged before the sheet
 * shows.
 */
package flipboard.gui.section

import android.widget.Button
import android.widget.TextView
import flipboard.gui.FlipboardBottomSheetDialog
import flipboard.service.Section
import util.ActivityUtil
import core.R

/** The bottom sheet about the author of a section (a profile or a curated feed). */
object AuthorSheet {
    /** What the sheet shows: the author of [section]. */
    class Args(val section: Section)

    /** Shows the author of [args]'s section, with a way to their profile, on [context]'s screen. */
    fun show(context: ActionContext, args: Args) {
        val activity = context.activity
        val section = args.section
        val meta = section.meta
        val content = sectionSheetContent(activity, meta.authorDisplayName ?: section.title)
        meta.authorUsername?.let { username ->
            content.addView(TextView(activity).apply { text = activity.getString(R.string.author_username_format, username) })
        }
        /**
         * A blank description is left out, the same as a missing one.
         */
        meta.authorDescription?.takeIf { it.isNotBlank() }?.let { description ->
            content.addView(TextView(activity).apply { text = description })
        }
        val dialog = FlipboardBottomSheetDialog(activity)
        meta.profileSectionLink?.let { profile ->
            content.addView(Button(activity).apply {
                setText(R.string.profile_title)
                setOnClickListener {
                    dialog.dismiss()
                    ActivityUtil.openProfile(activity, profile)
                }
            })
        }
        dialog.setContentView(content)
        logSectionSheetShown(section, "author", context.navFrom)
        dialog.show()
    }
}
