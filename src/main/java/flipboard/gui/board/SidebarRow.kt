/*
 * Sidebar entries: a header with a title resource, or a section marked favorite or not.
 */
package flipboard.gui.board

import flipboard.service.Section

sealed class SidebarRow {
    class HeaderRow(val titleRes: Int) : SidebarRow()
    class SectionRow(val section: Section, val isFavorite: Boolean) : SidebarRow()
}
