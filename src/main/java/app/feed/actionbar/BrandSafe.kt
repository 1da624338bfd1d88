/*
 * Ad placement checks this on the row just above an ad slot.
 */
package app.feed.actionbar

/**
 * A list entry that may sit next to an ad. Entries with no content of their own are brand safe.
 */
interface BrandSafe {
    val isBrandSafe: Boolean
        get() = true
}
