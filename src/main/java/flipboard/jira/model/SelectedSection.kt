package flipboard.jira.model

import com.google.gson.annotations.SerializedName
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection

/**
 * The section an issue report saved: its table-of-contents entry (feed type, title), its sidebar
 * and the items it showed.
 */
class SelectedSection(
    @SerializedName("toc_data") val tocSection: TocSection = TocSection(),
    val sidebar: List<SidebarGroup>? = null,
    val items: List<FeedItem> = emptyList(),
)
