package flipboard.gui.section.item

/**
 * The tile shape a [FeedItemTileAdapter] makes for all its items.
 */
enum class AdapterTileType {
    /** A square tile: image on top, title and two subtitle lines below. */
    STANDARD_SQUARE,

    /** A tall tile: a large portrait image with the text over its lower part. */
    TALL
}
