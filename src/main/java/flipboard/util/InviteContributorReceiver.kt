/*
 * Records an invite-contributor usage event when a broadcast built by buildIntent arrives.
 * buildIntent packs the magazine remote id, partner id, invite link and navigation source into
 * extras, and onReceive reads them back under the same keys, so the key strings in both places
 * must stay equal. The partner id is passed on as shortenedUrl and the invite link as magazineUrl.
 */
package flipboard.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.gui.board.MagazineMenuActions
import flipboard.toolbox.usage.UsageEvent

/**
 * Logs [UsageEvent.EventAction.invite_contributor] with the magazine extras of the received intent.
 */
class InviteContributorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        with(intent.extras) {
            // With no extras bundle, nothing is logged; a single missing extra is passed on as
            // null instead.
            if (this == null) {
                return
            }
            MagazineMenuActions.logEmailShare(
                eventAction = UsageEvent.EventAction.invite_contributor,
                itemId = getString("extra_magazine_remote_id"),
                shortenedUrl = getString("extra_magazine_partner_id"),
                magazineUrl = getString("extra_magazine_invite_link"),
                navFrom = getString("extra_nav_from")
            )
        }
    }

    companion object {
        fun buildIntent(
            context: Context, remoteId: String, partnerId: String?, inviteLink: String, navFrom: String
        ): Intent {
            return Intent(context, InviteContributorReceiver::class.java).apply {
                putExtra("extra_magazine_remote_id", remoteId)
                // partnerId may be null, and then onReceive reads it back as null.
                putExtra("extra_magazine_partner_id", partnerId)
                putExtra("extra_magazine_invite_link", inviteLink)
                putExtra("extra_nav_from", navFrom)
            }
        }
    }
}
