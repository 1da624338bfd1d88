package flipboard.model

/**
 * What the app's ad server answers to an ad query: the ads it placed, best first.
 */
class FlintObject(
    var ads: List<Ad> = emptyList(),
)
