/*
 * Forwards to HelpshiftManager.openChatFrom with the activity and navFrom unchanged.
 */
package common

import android.app.Activity
import app.ads2.HelpshiftManager

/**
 * Opens the account help (the support conversation) for a user who can't sign in or reset their
 * password; [navFrom] tells where it was opened from.
 */
fun showAccountHelp(activity: Activity, navFrom: String) {
    HelpshiftManager.openChatFrom(activity, navFrom)
}
