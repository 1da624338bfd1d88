/*
 * Holds a section's allowed ad units; equality and hash depend on the unit list alone.
 */
package flipboard.model

/**
 * Where the server allows ads in a section's feed: the ad units it may fill them from.
 */
class AdHints(
    var units: List<AdUnit> = emptyList(),
) {
    override fun equals(other: Any?): Boolean = other is AdHints && other.units == units

    override fun hashCode(): Int = units.hashCode()
}
