package toc

import ck.i_2
import flipboard.service.UnreadNotificationsUpdated

object UnreadEventPredicate : i_2<Any?> {
    /**
     * Narrows the user event stream to unread updates. A null event fails the check.
     */
    override fun test(event: Any?): Boolean = event is UnreadNotificationsUpdated
}
