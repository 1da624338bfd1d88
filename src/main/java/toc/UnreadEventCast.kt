/*
 * Casts an event to UnreadNotificationsUpdated and throws ClassCastException otherwise;
 * TocPagerAdapter applies UnreadEventPredicate before it.
 */
package toc

import io.reactivex.functions.Function
import flipboard.service.UnreadNotificationsUpdated

object UnreadEventCast : Function<Any?, UnreadNotificationsUpdated> {
    override fun apply(event: Any?): UnreadNotificationsUpdated =
        event as UnreadNotificationsUpdated
}
