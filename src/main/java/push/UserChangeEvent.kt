/*
 * An event carrying the new user, the previous user (if any) and the current FCM token, which may
 * be null.
 */
package push

import flipboard.service.User2

class UserChangeEvent(private val current: User2, private val old: User2?, private val token: String?) : NotificationEvent()
