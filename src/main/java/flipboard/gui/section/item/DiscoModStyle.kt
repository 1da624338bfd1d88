package flipboard.gui.section.item

/** How a discovery module shows its suggestions. */
enum class DiscoModStyle {
    /** Suggestions in a horizontally scrolling row. */
    CAROUSEL,

    /** Suggestions in a grid filling the page. */
    GRID
}
