package flipboard.model

/**
 * Where the server allows ads in a section's feed: the ad units, by placement name.
 */
class AdHints(
    var units: Map<String, String>? = null,
) {
    override fun equals(other: Any?): Boolean = other is AdHints && other.units == units

    override fun hashCode(): Int = units?.hashCode() ?: 0
}
