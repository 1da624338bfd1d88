/*
 * showPrompt runs a chain of early returns and then shows a dialog whose positive button opens the
 * system notification settings for this package; a flag in the global prefs makes the prompt
 * one-shot.
 */
package push

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import flipboard.service.GlobalPrefs
import res.R

/** Invites the user to allow push notifications when the system has them turned off. */
object PushNotificationHelper {
    private const val PREF_PROMPT_SHOWN = "pref_key_push_prompt_shown"

    /**
     * Shows the prompt once per install, and only while notifications are off for the app. "Turn
     * on" opens the app's notification settings.
     */
    @JvmStatic
    fun showPrompt(activity: Activity) {
        // A finishing activity can no longer show a dialog.
        if (activity.isFinishing) return
        // There is nothing to ask when notifications are already on; the flag stays unset, so the
        // prompt can still appear if they are turned off later.
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) return
        val prefs = GlobalPrefs.globalSharedPrefs
        if (prefs.getBoolean(PREF_PROMPT_SHOWN, false)) return
        // The flag is written before the dialog shows, so dismissing or cancelling the dialog
        // still counts as shown.
        prefs.edit().putBoolean(PREF_PROMPT_SHOWN, true).apply()
        AlertDialog.Builder(activity)
            .setTitle(R.string.push_prompt_title)
            .setMessage(R.string.push_prompt_message)
            .setPositiveButton(R.string.push_prompt_enable) { _, _ -> openNotificationSettings(activity) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openNotificationSettings(activity: Activity) {
        // Android 8 and later have a per-app notification settings screen; older versions fall
        // back to the app-details screen, addressed by a package: URI.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(android.net.Uri.fromParts("package", activity.packageName, null))
        }
        activity.startActivity(intent)
    }
}
