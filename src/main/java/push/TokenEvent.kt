/*
 * An event carrying a fresh FCM token for consumers of the pending-event bus.
 */
package push

class TokenEvent(private val token: String) : NotificationEvent()
