package toc

import ck.g_2
import flipboard.service.UnreadNotificationsUpdated

object UnreadEventCast : g_2<Any?, UnreadNotificationsUpdated> {
    /**
     * Expects input already filtered by UnreadEventPredicate. Any other event makes the cast
     * throw.
     */
    override fun apply(event: Any?): UnreadNotificationsUpdated =
        event as UnreadNotificationsUpdated
}
