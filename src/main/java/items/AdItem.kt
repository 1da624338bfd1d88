package items

import flipboard.model.FeedItem

/** An item that carries an ad around the item it shows. */
interface AdItem {
    /** The ad (a flint ad, flipboard.model.Ad, or another ad network's object). */
    fun ad(): Any?

    /** The id of the section the ad is shown in. */
    fun sectionId(): String?

    /** The items of the section shown with the ad (for the impression report). */
    fun sectionItems(): List<FeedItem>

    /** Where a deep-link ad sends the user, or null. */
    fun deeplink(): String?

    /** The item the ad wraps (opened when the ad has no deep link). */
    fun wrappedItem(): FeedItemHolder<*>
}
