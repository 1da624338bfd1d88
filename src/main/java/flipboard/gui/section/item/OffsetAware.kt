package flipboard.gui.section.item

/**
 * A feed item view that the page can shift and activate: it takes a top offset (the space the
 * page's header covers), says whether it scrolls its own content, and hears when it becomes the
 * active item of the page.
 */
interface OffsetAware : ChildViewHolder {
    /**
     * The page's header covers [offset] pixels at the top of the view. Returns whether the view
     * moved its content down by that much; views that don't shift keep their layout.
     */
    fun applyOffset(offset: Int): Boolean = false

    /** Whether the item can be picked (long-press selection) on the page. */
    fun isSelectable(): Boolean = true

    /**
     * The page made the view its active item ([active]) or moved away from it. Returns whether
     * the view now counts as active.
     */
    fun setActive(active: Boolean): Boolean = active

    /** Whether the view scrolls its own content by [offset] pixels, so the swipe belongs to it. */
    fun canScroll(offset: Int): Boolean = canScrollBy(offset)
}
