/*
 * Keeps a shared set of selected sections in step with a toggle. True adds the section and false
 * removes it, and a duplicate add or a missing remove changes nothing.
 */
package flipboard.gui.section

import flipboard.service.Section

private class SectionSelectionCallback(
        private val selectedSections: MutableSet<Section>,
        private val section: Section,
) : (Boolean) -> Unit {

    override fun invoke(p1: Boolean) = setSectionSelected(p1)

    fun setSectionSelected(z1: Boolean) {
        when {
            z1 -> selectedSections.add(section)
            else -> selectedSections.remove(section)
        }
    }
}
