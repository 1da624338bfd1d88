/*
 * Lets callers on an activity skip passing it: this forwards to the top-level showMembersSheet
 * with the activity itself.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/** Opens the members sheet of [section] in this activity, see [showMembersSheet]. */
@JvmName("showMembersSheetFrom")
fun FlipboardActivity.showMembersSheet(section: Section, navFrom: String) {
    showMembersSheet(this, section, navFrom)
}
