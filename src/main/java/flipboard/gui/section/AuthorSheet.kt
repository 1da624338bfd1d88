package flipboard.gui.section

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.FlipboardBottomSheetDialog
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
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
        val padding = activity.resources.getDimensionPixelSize(R.dimen.personalize_sheet_padding)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        content.addView(TextView(activity).apply {
            text = meta.authorDisplayName ?: section.title
            textSize = 20f
        })
        meta.authorUsername?.let { username ->
            content.addView(TextView(activity).apply { text = activity.getString(R.string.author_username_format, username) })
        }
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
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.type, "author")
            set(UsageEvent.CommonEventData.nav_from, context.navFrom)
        }.submit()
        dialog.show()
    }
}
