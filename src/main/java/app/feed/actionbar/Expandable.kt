/*
 * Rows implementing this keep their own open or closed state.
 */
package app.feed.actionbar

/**
 * A list entry that can be shown collapsed or expanded (e.g. a cover carousel showing more items).
 */
interface Expandable {
    var expanded: Boolean
}
