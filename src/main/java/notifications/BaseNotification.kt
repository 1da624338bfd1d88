/*
 * show creates the channel if needed, subscribes to createNotification on the io scheduler and
 * posts each emitted Notification on the main thread under notificationId, so several emissions
 * update one notification in place; cancel removes it.
 */
package notifications

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import app.events.DefaultObserver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * A system notification posted under [notificationId]; a later notification with the same id
 * replaces it. Subclasses build the notification in [createNotification], off the main thread.
 */
abstract class BaseNotification(val notificationId: Int) {

    /** Builds the notification for the channel [channelId]. */
    abstract fun createNotification(context: Context, channelId: String): Observable<Notification>

    /**
     * Builds the notification on a background thread and posts it in the channel [channelId],
     * creating the channel first where the system needs one.
     */
    @SuppressLint("MissingPermission")
    fun show(context: Context, channelId: String) {
        // Only the application context is used, so the pending subscription holds no reference to
        // an activity.
        val appContext = context.applicationContext
        // Done before posting, because from Android 8 on a notification sent to a channel that
        // doesn't exist is not shown.
        ensureChannel(appContext, channelId)
        createNotification(appContext, channelId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { notification ->
                val manager = NotificationManagerCompat.from(appContext)
                // When the user has turned notifications off, the built notification is dropped,
                // not kept for later.
                if (manager.areNotificationsEnabled()) {
                    manager.notify(notificationId, notification)
                }
            }
            .subscribe(DefaultObserver())
    }

    /** Takes the notification down. */
    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(notificationId)
    }

    private fun ensureChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, channelId.replace('_', ' '), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
