package flipboard.io

import flipboard.service.Section

/**
 * The user's favorite sections (in their order) and the sections the user opted out of, as the
 * favorites calls answer.
 */
data class FavoritesAndOptOuts(
    val favorites: List<Section>,
    val optOuts: List<Section>,
) {
    /** The favorite sections (same as [favorites]). */
    val sections: List<Section>
        get() = favorites

    /** The favorite sections (same as [favorites]). */
    val favoriteSections: List<Section>
        get() = favorites
}
