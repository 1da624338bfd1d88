/*
 * Shows a dialog titled with the section's name and offering one entry, unfollowing it, plus a
 * cancel button.
 */
package flipboard.gui.section

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.FollowChangeHandler
import flipboard.service.Section
import core.R

/** Shows what the user can do about a section they follow: stop following it. */
fun showFollowOptions(activity: FlipboardActivity, section: Section) {
    // A section without a title is formatted with an empty string in place of its name.
    val options = arrayOf(activity.getString(R.string.unfollow_section_format, section.title ?: ""))
    activity.showDialog(AlertDialog.Builder(activity)
        .setTitle(section.title)
        .setItems(options) { _, which ->
            if (which == 0) {
                // Index 0 is the only entry; it passes false and the "follow_options" label to the
                // follow handler.
                FollowChangeHandler.onFollowChanged(activity, section, "follow_options", false)
            }
        }
        .setNegativeButton(android.R.string.cancel, null))
}
