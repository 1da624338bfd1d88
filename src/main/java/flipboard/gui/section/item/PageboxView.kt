/*
 * Base for pagebox views: a vertical LinearLayout with a title and an entries container below it.
 * It binds from the item or, failing that, from the section's inline sidebar group. show resolves
 * the title and the entry list, clears the entries container and hands the list to the subclass's
 * showEntries. entryRow and openEntry give subclasses a tappable row and the navigation behind it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R
import ui.colorFromAttribute

/**
 * An inline sidebar group (a "pagebox") on a section page: its title and its entries; a tap on an
 * entry that names a section opens that section. The pagebox kinds lay the entries out their way.
 */
abstract class PageboxView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), ChildViewHolder {

    private var feedItem: FeedItem? = null
    /**
     * The section of the last bind, which subclasses read, e.g. for usage tracking.
     */
    protected var section: Section? = null
        private set
    protected val titleView = TextView(context)
    protected val entriesView = LinearLayout(context)

    init {
        orientation = VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.section_padding)
        setPadding(padding, padding, padding, padding)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        titleView.setTextColor(colorFromAttribute(context, R.attr.textPrimary))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Zero height with weight 1 lets the entries take all the height the title leaves.
        addView(entriesView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bindItem(originSection: Section?, section: Section?, item: FeedItem?) {
        show(section, item)
    }

    override fun bind(sectionTemplate: Section?, section: Section?, item: FeedItem?) {
        show(section, item)
    }

    private fun show(section: Section?, item: FeedItem?) {
        // A page binds its views through both calls; the same item is shown once.
        if (item != null && item === feedItem && section === this.section) return
        // Only a non-null item can skip the bind above; a null item always rebinds from the
        // section's group.
        this.section = section
        feedItem = item
        // The pagebox item carries its sidebar group; else the section's inline group is shown.
        val group = item?.groups?.firstOrNull() ?: section?.sidebarGroups?.firstOrNull { it.pageboxHints != null }
        // The title comes from the item, else from the group, and an empty title hides the title
        // view.
        titleView.text = item?.title ?: group?.title
        titleView.visibility = if (titleView.text.isNullOrEmpty()) GONE else VISIBLE
        // Entries come from the item, else from the group. Null entries are dropped and a missing
        // list gives none, so showEntries may receive an empty list.
        val entries = (item?.items ?: group?.items).orEmpty().filterNotNull()
        // Cleared before each showEntries so the entries of an earlier bind never pile up.
        entriesView.removeAllViews()
        showEntries(entries)
    }

    /** Adds a view for each of [entries] to [entriesView]. */
    protected abstract fun showEntries(entries: List<FeedItem>)

    /** A tap on [entry] opens the section it names, if any. */
    protected fun openEntry(entry: FeedItem) {
        val link = entry.section
        // The section id comes from the entry, else from its linked section; with neither, the tap
        // does nothing.
        val sectionId = entry.remoteid ?: link?.remoteid ?: return
        // For each field, the linked section's value wins over the entry's, and the image is
        // passed as its small URL.
        SectionNavigator.fromSectionIdAndTitle(sectionId, link?.feedType ?: entry.feedType, link?.title ?: entry.title, link?.service ?: entry.service, (link?.image ?: entry.image)?.smallURL)
            .launchSection(context, "pagebox")
    }

    /** A one-line view of [entry] that opens it when tapped. */
    protected fun entryRow(entry: FeedItem): TextView {
        val row = TextView(context)
        // The row text prefers the linked section's title, then the stripped title, then the raw
        // title.
        row.text = entry.section?.title ?: entry.strippedTitle ?: entry.title
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        row.setTextColor(colorFromAttribute(context, R.attr.textPrimary))
        // Half the section padding goes above and below with none at the sides, since the pagebox
        // itself is already padded.
        val padding = resources.getDimensionPixelSize(R.dimen.section_padding) / 2
        row.setPadding(0, padding, 0, padding)
        row.setOnClickListener { openEntry(entry) }
        return row
    }
}
