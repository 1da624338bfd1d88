/*
 * Carries a received push data payload and its Context to consumers of the pending-event bus.
 */
package push

import android.content.Context

class DataMessageEvent(
    private val context: Context,
    private val data: Map<String, String>
) : NotificationEvent()
