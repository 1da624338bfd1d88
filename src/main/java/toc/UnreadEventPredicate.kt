/*
 * Passes only UnreadNotificationsUpdated events, so UnreadEventCast applied after it never fails.
 */
package toc

import io.reactivex.functions.Predicate
import flipboard.service.UnreadNotificationsUpdated

object UnreadEventPredicate : Predicate<Any?> {
    override fun test(event: Any?): Boolean = event is UnreadNotificationsUpdated
}
