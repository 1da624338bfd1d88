/*
 * Holds a curator's changes to one feed item as a small tree of mutable classes.
 * FeedItemCustomizer carries the replacement url and title and points to Customizations, which
 * holds the render hints and the franchise display. ItemRenderHints ties an image to a gallery
 * and, through galleryLayout and galleryLayoutBoxIndex, to one GalleryLayoutBox of that gallery's
 * layout. Every nested property is a var with a default, so a missing value leaves hints null,
 * flags false, the box index at 0 and a box covering the whole gallery (0, 0, 1, 1).
 */
package flipboard.model

/**
 * What a magazine's curator changed about an item: the media [url] to play instead of the item's
 * own, and [customizations] such as how its images are grouped into a gallery. [title] replaces
 * the item's title when set.
 */
class FeedItemCustomizer(
    var url: String?,
    var customizations: Customizations?,
    var title: String?,
) {
    /**
     * Every property has a default, so a Customizations built with no arguments asks for no render
     * hints and no franchise style, and keeps the storyboard arrow hint on.
     */
    class Customizations(
        var itemRenderHints: ItemRenderHints? = null,
        /** How a group the curator made into a franchise is shown. */
        var franchise: Franchise? = null,
        /** The storyboard starting with the item shows no hint that there are more pages to swipe to. */
        var storyboardArrowHintDisabled: Boolean = false,
    )

    /** The layout a franchise (a curated group) prefers: "carousel", "list"... */
    class Franchise(
        var preferredLayoutStyle: String? = null,
    )

    /**
     * Images with the same [galleryId] (or, without one, the same [galleryTitle]) form one gallery.
     * [galleryLayout] lists the boxes of the gallery's layout, and [galleryLayoutBoxIndex] is the
     * box this image fills.
     */
    class ItemRenderHints(
        var galleryId: String? = null,
        var galleryTitle: String? = null,
        var galleryLayout: List<GalleryLayoutBox>? = null,
        var galleryLayoutBoxIndex: Int = 0,
        /** The item asks to be shown on the neutral background rather than its collection's colour. */
        var prefersNeutralBackgroundColor: Boolean = false,
    )

    /** One box of a gallery layout, in fractions (0..1) of the gallery's width and height. */
    class GalleryLayoutBox(
        var x: Float = 0f,
        var y: Float = 0f,
        var width: Float = 1f,
        var height: Float = 1f,
    )
}
