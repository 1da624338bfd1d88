/*
 * Opens the system share sheet for a magazine invite and then logs it as a usage event.
 */
package util

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent
import res.R

/** Shares the app's content through the system share sheet. */
object ShareHelper {

    /**
     * Opens the share sheet with an invite to contribute to the magazine [sectionId] titled
     * [title]: the message carries [inviteUrl] (the invite link), falling back to [permalink].
     * [senderName] (the inviting user) is the subject's sender; [authorUsername] (the magazine's
     * owner) and [navFrom] are logged with the invite.
     */
    @JvmStatic
    fun shareMagazineInvite(
        activity: FlipboardActivity,
        senderName: String?,
        title: String,
        inviteUrl: String?,
        permalink: String?,
        sectionId: String,
        authorUsername: String?,
        navFrom: String
    ) {
        // A blank invite URL counts as missing, so the permalink is used instead; the check below
        // catches a permalink that is also missing or blank.
        val link = inviteUrl?.takeIf { it.isNotBlank() } ?: permalink
        if (link.isNullOrBlank()) {
            // With no link, the user sees an error, no share sheet opens and no event is logged.
            flipboard.gui.ErrorToast.show(activity, activity.getString(R.string.generic_error))
            return
        }
        val message = activity.getString(R.string.invite_contributors_message_format, title, link)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // A sender S and title T give the subject "S: T"; with no sender the subject is just
            // T.
            putExtra(Intent.EXTRA_SUBJECT, if (senderName.isNullOrBlank()) title else "$senderName: $title")
            putExtra(Intent.EXTRA_TEXT, message)
        }
        // The chooser is titled with the magazine title.
        activity.startActivity(Intent.createChooser(send, title))
        // The event is logged once the chooser has been launched, so it records only that the
        // sheet opened, not that anything was sent.
        UsageEvent.create(UsageEvent.EventAction.invite_contributor, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.target_id, authorUsername)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
