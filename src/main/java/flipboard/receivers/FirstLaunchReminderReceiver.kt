/*
 * Schedules, cancels and delivers the first-launch reminder. scheduleReminder and cancelReminder
 * build the same broadcast PendingIntent through reminderIntent, so a cancel matches the alarm
 * that was set and scheduling again replaces it. When the alarm fires, onReceive checks that the
 * user is still new, makes sure the notification channel exists and posts a notification that
 * reopens the cover. dismiss removes that notification by its id.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import app.R
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.service.FlipboardManager

/**
 * Reminds a new user who left the first-launch cover to come back and finish setting up: the
 * cover schedules the reminder when it goes away and cancels it when it comes back. When the
 * alarm fires and the user is still new, a notification opens the cover again.
 */
class FirstLaunchReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A user who finished the first launch in the meantime gets no reminder.
        if (!FlipboardManager.instance.isNewUser) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on. The channel is created once and reused on later
        // deliveries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // The extras tell the cover it was opened from this reminder. CLEAR_TOP finishes any
        // activities above a cover that is already running in the task.
        val coverIntent = Intent(context, FirstLaunchCoverActivity::class.java)
            .putExtra("extra_from_reminder_notification", true)
            .putExtra("flipboard_nav_from", "first_launch_reminder")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The notification id is used as the request code. FLAG_UPDATE_CURRENT refreshes the
        // extras of a matching PendingIntent, and FLAG_IMMUTABLE stops others from filling in the
        // intent.
        val contentIntent = PendingIntent.getActivity(
            context, NOTIFICATION_ID, coverIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_white_24dp)
            .setContentTitle(context.getString(R.string.first_launch_reminder_title))
            .setContentText(context.getString(R.string.first_launch_reminder_text))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // Posting under the fixed id replaces an earlier reminder instead of stacking a second
        // one.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "general_flipboard"
        private const val NOTIFICATION_ID = 4711
        /**
         * Request code of the alarm's broadcast PendingIntent, shared by scheduling and
         * cancelling.
         */
        private const val REQUEST_CODE = 4712

        /** The reminder comes one day after the user left the cover. */
        private const val REMINDER_DELAY_MS = 24L * 60 * 60 * 1000

        private fun reminderIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context, REQUEST_CODE,
                Intent(context, FirstLaunchReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        /** Schedules the reminder, replacing one already pending. */
        @JvmStatic
        fun scheduleReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // ELAPSED_REALTIME counts from boot and includes sleep, so a wall-clock change does
            // not move the reminder. This alarm type does not wake the device; it fires at the
            // first wake after 86,400,000 ms. Setting an alarm for an equal PendingIntent cancels
            // the earlier one.
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + REMINDER_DELAY_MS,
                reminderIntent(context)
            )
        }

        /** Cancels a pending reminder, if any. */
        @JvmStatic
        fun cancelReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(reminderIntent(context))
        }

        /** Removes the reminder notification from the shade, once the user has followed it. */
        @JvmStatic
        fun dismiss() {
            // No context is passed in, so the application context is taken from the manager.
            val context = FlipboardManager.instance.appContext
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(NOTIFICATION_ID)
        }
    }
}
