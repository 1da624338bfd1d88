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
}
