/*
 * Expands plain groups, meaning those that are not storyboards or disco mods, into their children.
 * Each child is linked to its group and the group is recorded in the shared list. Other items pass
 * through alone.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

internal class GroupFlattener(private val flattened: MutableList<FeedItem>) : (FeedItem) -> Sequence<FeedItem> {
    override fun invoke(it: FeedItem): Sequence<FeedItem> {
        if (it.isGroup && !it.isStoryBoard && !it.isDiscoMod) {
            flattened.add(it)
            it.items?.forEach { child -> child.parentGroup = it }
            val listOfItems = it.items?.asSequence()
            return listOfItems
                ?: emptySequence()
        }
        return sequenceOf(it)
    }
}
