package flipboard.model

/**
 * A text the curator laid over an item's image: [text] placed with its top left corner at [x], [y]
 * (fractions 0..1 of the page's width and height), in [textColor] ("#RRGGBB", white when unset)
 * at [textSize] sp. [page] is the storyboard page of a multi-page item it belongs to.
 */
class OverlayCustomization(
    var text: String? = null,
    var x: Float = 0f,
    var y: Float = 0f,
    var textColor: String? = null,
    var textSize: Float = 0f,
    var page: Int = 0,
)
