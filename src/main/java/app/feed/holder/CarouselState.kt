/*
 * Keeps carousel section state in memory for the SectionStateStore contract: the section maps
 * start empty, and one flag answers isEnabled for every section at once, staying false until
 * setAllEnabled(true) is called.
 */
package app.feed.holder

import flipboard.activities.StateViewModel
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section
import app.ads2.SectionStateStore

/**
 * Holds per-section state for the section carousels
 */
class CarouselState(): StateViewModel(), SectionStateStore {
    override val sectionViews: MutableMap<Section, SectionViewUsageTracker> = mutableMapOf()
    override val sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
    override val sectionTitles: MutableMap<Section, String> = mutableMapOf()
    override val savedItemIds: MutableMap<Section, String?> = mutableMapOf()
    override var hasOpenedPreselectedItem: Boolean = false

    /** The carousels are part of the home screen. */
    override val entryPoint: String
        get() = "home_carousel"
    private var carouselKey = "home_carousel"

    /**
     * Returns carouselKey, which holds the same string as entryPoint and is not reassigned
     * anywhere in this class.
     */
    override val selectedSectionId: String?
        get() = carouselKey

    private var loaded = false

    override fun isEnabled(): Boolean = loaded

    override fun setAllEnabled(enabled: Boolean) {
        loaded = enabled
    }
}
