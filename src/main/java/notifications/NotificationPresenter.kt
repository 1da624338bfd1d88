/*
 * Filters a push message, builds the intent for its tap action and posts the message under its own
 * id and PendingIntent, so several messages can stay in the shade at once.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.core.CoreActionConfig
import flipboard.activities.LaunchActivity
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager

/**
 * Shows push notification messages in the system notification shade.
 */
object NotificationPresenter {

    /** The channel push notifications are posted to. */
    const val CHANNEL_ID = "general_flipboard"

    /**
     * Posts [message] unless it has expired or is meant for another user. Tapping it opens the
     * message's actionURL in the app, or the home screen when it has none.
     */
    @JvmStatic
    fun show(context: Context, message: NotificationMessage) {
        if (message.isExpired()) return
        val user = FlipboardManager.instance.user
        // A message addressed to a uid is shown only to that user unless ignoreUid is set; uid
        // "42" while "7" is signed in drops it, and a message with no uid goes to anyone.
        if (message.ignoreUid == null && message.uid != null && message.uid != user.uid) return
        val text = message.alert ?: return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on the first post only, and only from Android 8 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }

        val intent = message.actionURL?.let { url ->
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.packageName)
        } ?: LaunchActivity.createIntent(context, "notification")
        intent.putExtra("launch_from", "notification")
        intent.putExtra("usage_event_type", message.usage_event_type)
        // Needed because the activity is started from outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A distinct id per message keeps earlier notifications in the shade.
        val id = (message.dateSent.takeIf { it != 0L } ?: System.currentTimeMillis()).toInt()
        // The id is also the request code, so each message gets its own PendingIntent instead of
        // overwriting the extras of an earlier one.
        val pendingIntent = PendingIntent.getActivity(
            context, id, intent,
            CoreActionConfig.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(message.title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setWhen(if (message.dateSent != 0L) message.dateSent else System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
