package widgets

import app.quaravan.QuaraVanSection

/** The bar of a topic's subsections shown in its feed's header. */
object SubsectionsBar {
    /** What the bar keeps across screens (its scroll position and selection). */
    typealias State = QuaraVanSection.ParcelState
}
