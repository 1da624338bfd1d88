/*
 * Forwards only each message's data map, never its notification part, and passes the application
 * context rather than the service itself.
 */
package push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The app's push service, named in the manifest: the messaging SDK hands it each push message and
 * each new device token, and it passes them to [PushNotificationManager].
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        PushNotificationManager.onMessageReceived(applicationContext, message.data)
    }

    override fun onNewToken(token: String) {
        PushNotificationManager.onNewToken(token)
    }
}
