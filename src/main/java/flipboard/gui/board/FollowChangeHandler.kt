/*
 * Turns a follow choice into a call on the shared user. It returns early when the user's state
 * already matches, so a repeated choice shows no second toast and posts no second event. Otherwise
 * it follows or unfollows, shows a short toast and posts on the user event bus.
 */
package flipboard.gui.board

import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.User
import core.R

/** Applies a follow choice the user made for a section and tells the screens showing it. */
object FollowChangeHandler {
    /**
     * Follows [section] when [followed], otherwise stops following it ([navFrom] names where the
     * choice was made), tells the user, and posts a [FollowingChanged] so follow buttons update.
     * Nothing happens when the user already is in the chosen state.
     */
    fun onFollowChanged(activity: FlipboardActivity, section: Section, navFrom: String, followed: Boolean) {
        val user = FlipboardManager.instance.user
        if (user.isFollowing(section) == followed) return
        if (followed) {
            user.followSection(section, true, true, navFrom, null, null, null, null)
        } else {
            user.unfollow(section, true, navFrom)
        }
        // A section with no title gives an empty string, so the format still gets its argument.
        val message = activity.getString(if (followed) R.string.section_followed_format else R.string.section_unfollowed_format, section.title ?: "")
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        User.eventBus.post(FollowingChanged(user, section))
    }
}
