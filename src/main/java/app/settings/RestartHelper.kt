package app.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import app.ads2.setTitle2
import app.core.CoreActionConfig
import app.dialog.DialogBuilder
import app.R.string as StringRes
import flipboard.activities.LaunchActivity

/**
 * Helper for restarting the app.
 */
object RestartHelper {

    /**
     * Schedules a relaunch of the app and kills the current process.
     */
    fun restartApp(context: Context) {
        val intent = Intent(context, LaunchActivity::class.java)
        // NEW_TASK is needed because the alarm starts the activity from outside any task.
        // CLEAR_TASK makes the launch start from an empty task.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        val mPendingIntentId = 0
        val mPendingIntent = PendingIntent.getActivity(context,
            mPendingIntentId,
            intent,
            CoreActionConfig.pendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT, false))
        val mgr = ContextCompat.getSystemService(context, AlarmManager::class.java)
        // The launch fires 100 ms from now, after the process below is gone. If AlarmManager is
        // unavailable, nothing is scheduled but the process is still killed.
        mgr?.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
        // Move our task to the back of the stack so we disappear immediately
        (context as? Activity)?.moveTaskToBack(true)
        // Kill the process immediately.
        Process.killProcess(Process.myPid())
    }

    /**
     * Show a dialog asking the user to restart now; restarts the app on confirmation.
     */
    fun showRestartDialog(context: Context, title: String, message: String? = null) {
        DialogBuilder(context).setTitle2(title)
            .setMessage(message ?: context.getString(StringRes.restart_dialog_text))
            .setPositiveButton("Close App") { dialog, which -> onRestartConfirmed(context, dialog, which) } //Always closes the app
            .setNegativeButton(StringRes.restart_dialog_negative_button, null)
            .show()
    }

    /**
     * dialog and which are unused; they only match the positive-button callback shape.
     */
    private fun onRestartConfirmed(
        context: Context,
        @Suppress("UNUSED_PARAMETER") dialog: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {
        restartApp(context)
    }
}
