package config

import settings.SectionMode

/**
 * Whether sections use the next-generation layout (scrolling feeds) rather than flipped pages.
 */
object NglConfig {
    /** Read from the layout setting on every access, so a change applies to the next page built. */
    val isNglEnabled: Boolean
        get() = SectionMode.newGazette()
}
