/*
 * Sends one markUnread request on the io scheduler and passes the result to callback on the main
 * thread; both a response with success false and an error thrown by the request end in
 * notifyFailure.
 */
package flipboard.service

import flipboard.model.FeedItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Marks [items] of the section [sectionId] unread for [user] on the server; [callback] is told the
 * outcome on the main thread (the server's answer fields, or the failure's message).
 */
fun FlipboardApi.markItemsUnread(
    user: User,
    sectionId: String,
    items: List<FeedItem>,
    callback: FlapService.SectionActionCallback<Map<String, Any>>
) {
    // Items without an id are left out, so the request may name fewer items than were passed.
    val itemIds = items.mapNotNull { it.id }
    markUnread(sectionId, itemIds)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ result ->
            if (result.success) {
                // A result that isn't a map gives an empty map rather than a failure.
                @Suppress("UNCHECKED_CAST")
                callback.notifySuccess((result.result as? Map<String, Any>) ?: emptyMap())
            } else {
                // When the server sends no error message, one is built from the item count, the
                // section id and the user's uid.
                callback.notifyFailure(result.errormessage ?: "Marking ${itemIds.size} items of $sectionId unread failed for ${user.uid}")
            }
        }, { error ->
            callback.notifyFailure(error.message)
        })
}
