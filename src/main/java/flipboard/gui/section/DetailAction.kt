/*
 * Wraps the item a details action opens, as its Params.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

/** The "item details" action of an item's menu: opens the item's own screen. */
object DetailAction {
    class Params(val item: FeedItem)
}
