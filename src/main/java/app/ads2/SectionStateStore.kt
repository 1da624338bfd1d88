package app.ads2

import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

/**
 * Keyed by Section. selectedSectionId is null when nothing is selected.
 */
interface SectionStateStore {
    val sectionViews: MutableMap<Section, SectionViewUsageTracker>
    val selectedSectionId: String?
    val sectionFlags: MutableMap<Section, Boolean>
    val sectionTitles: MutableMap<Section, String>
    fun isEnabled(): Boolean
    fun setAllEnabled(enabled: Boolean)

    /** The usage tracker of each section's feed page, the same trackers as [sectionViews]. */
    val usageTrackers: MutableMap<Section, SectionViewUsageTracker>
        get() = sectionViews

    /** Where the user entered the screen from ("push_notification", "home_carousel"...). */
    val entryPoint: String

    /**
     * The id of the item each section's feed was scrolled to when last seen (null when the feed
     * should be loaded fresh), so a feed page shown again restores its position.
     */
    val savedItemIds: MutableMap<Section, String?>

    /** Whether a feed that leads with a preselected item already opened it (it opens once). */
    var hasOpenedPreselectedItem: Boolean
}
