/*
 * Adapts the content guide into pages, each page a vertical RecyclerView of the sections of one
 * folder. setSections drops folders without sections, so positions, titles and lookups all refer
 * to the filtered list. Each row shows a title and an optional image, and a tap finds or creates
 * the user's section and opens it with the source "explore".
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImageManager
import flipboard.activities.BaseActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigFolder
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import res.R

/**
 * The pages of the explore tab: one page per group of the content guide, listing the group's
 * sections; a tap on a section opens it.
 */
class ContentGuidePagerAdapter(private val activity: BaseActivity) :
    RecyclerView.Adapter<ContentGuidePagerAdapter.PageHolder>() {

    /**
     * Only folders with at least one section; a folder's index is its page position.
     */
    private var folders: List<ConfigFolder> = emptyList()

    /** Replaces the groups shown; null or empty shows no page. */
    fun setSections(sections: List<ConfigFolder>?) {
        // Example: folders A (3 sections), B (none) and C (2) give the pages A and C, with C at
        // position 1.
        folders = sections.orEmpty().filter { !it.sections.isNullOrEmpty() }
        // Every page is bound again.
        notifyDataSetChanged()
    }

    /** The tab title of the page at [position]; empty for a position without a page. */
    fun getPageTitle(position: Int): CharSequence = folders.getOrNull(position)?.title.orEmpty()

    /**
     * The position of the page whose id (or, for groups without an id, title) is [pageId],
     * ignoring case; -1 when there is none.
     */
    fun getPosition(pageId: String): Int =
        folders.indexOfFirst { folder ->
            val key = folder.id ?: folder.title
            // The id is used when present, so a folder with an id is never matched by its title.
            // Example: a folder with no id and the title "News" matches "news".
            key != null && key.equals(pageId, ignoreCase = true)
        }

    override fun getItemCount(): Int = folders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        // Each page is a new list filling the page; LinearLayoutManager lays it out vertically by
        // default.
        val list = RecyclerView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(parent.context)
        }
        return PageHolder(list)
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        holder.bind(folders[position].sections.orEmpty())
    }

    inner class PageHolder(private val list: RecyclerView) : RecyclerView.ViewHolder(list) {
        fun bind(sections: List<TocSection>) {
            // A new row adapter on each bind, so a reused page holder shows only the new folder's
            // sections.
            list.adapter = SectionListAdapter(sections)
        }
    }

    private inner class SectionListAdapter(private val sections: List<TocSection>) :
        RecyclerView.Adapter<SectionRowHolder>() {
        override fun getItemCount(): Int = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionRowHolder =
            SectionRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.content_guide_section_row, parent, false))

        override fun onBindViewHolder(holder: SectionRowHolder, position: Int) {
            holder.bind(sections[position])
        }
    }

    private inner class SectionRowHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.content_guide_row_image)
        private val titleView: TextView = view.findViewById(R.id.content_guide_row_title)

        fun bind(tocSection: TocSection) {
            // Uses title, else sectionTitle; when both are null the row shows empty text.
            titleView.text = tocSection.title ?: tocSection.sectionTitle
            // Uses imageUrl, else the image's medium URL; the same value is passed on if the
            // section has to be created.
            val imageUrl = tocSection.imageUrl ?: tocSection.image?.mediumURL
            if (imageUrl != null) {
                // Visibility is set in both branches because rows are reused; otherwise a row
                // without an image could keep showing the previous row's image.
                imageView.visibility = View.VISIBLE
                ImageManager.newBuilder(activity).load(imageUrl).into(imageView)
            } else {
                imageView.visibility = View.GONE
            }
            // The listener is replaced on each bind, so it always uses the row's current section.
            itemView.setOnClickListener {
                // A section the user already has is reused; only when none is found is one made
                // from the row's fields.
                val section = FlipboardManager.instance.user.findSection(tocSection.remoteid)
                    ?: FlipboardManager.instance.user.findOrCreateSection(
                        tocSection.remoteid, tocSection.feedType, tocSection.title,
                        tocSection.service, imageUrl, tocSection._private
                    )
                SectionNavigator.fromSection(section).launchSection(activity, "explore")
            }
        }
    }
}
