/*
 * Logs a usage event for invite links. When the share chooser reports which app was picked, the
 * receiver records it. The event is built, tagged with the picked app's package name and
 * submitted, but only on API levels above 21.
 */
package flipboard.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

import flipboard.toolbox.usage.UsageEvent

class InviteBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (Build.VERSION.SDK_INT > 21) {
            val targetSelected = intent?.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
            UsageEvent.create(UsageEvent.EventAction.create_invite_link, UsageEvent.EventCategory.general).apply {
                // A null intent or a missing chosen component still submits the event, just
                // without a target_id.
                if (targetSelected != null) {
                    set(UsageEvent.CommonEventData.target_id, targetSelected.packageName)
                }
            }.submit()
        }
    }

    companion object
}
