/*
 * Sealed root of the event types that PushNotificationManager posts to its pending-event bus.
 */
package push

sealed class NotificationEvent
