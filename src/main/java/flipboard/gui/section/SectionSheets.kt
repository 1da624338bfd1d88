/*
 * Shared helpers for section bottom sheets: one builds the padded vertical column, titled in large
 * type, that a sheet fills with its views; the other submits the usage event that the sheet is
 * shown.
 */
package flipboard.gui.section

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import core.R

/**
 * The column a section bottom sheet (see [AuthorSheet], [DetailsSheet]) lays its views in, padded
 * on every side and headed by [title] in large type.
 */
internal fun sectionSheetContent(activity: Activity, title: CharSequence?): LinearLayout {
    val padding = activity.resources.getDimensionPixelSize(R.dimen.personalize_sheet_padding)
    val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, padding)
    }
    content.addView(TextView(activity).apply {
        text = title
        // The size is in sp, since TextView.textSize set this way uses scaled pixels.
        textSize = 20f
    })
    return content
}

/** Reports that the sheet of [type] ("author", "details") about [section] is shown, opened from [navFrom]. */
internal fun logSectionSheetShown(section: Section, type: String, navFrom: String) {
    // The event carries only the section's id, the sheet type and where the sheet was opened from.
    UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section).apply {
        set(UsageEvent.CommonEventData.section_id, section.remoteId)
        set(UsageEvent.CommonEventData.type, type)
        set(UsageEvent.CommonEventData.nav_from, navFrom)
    }.submit()
}
