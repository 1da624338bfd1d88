package flipboard.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import core.R
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.disposables.Disposable
import util.bindToLifecycle

/**
 * The screen that shows one section's feed: the section's items as a list of titles, each
 * opening its source when tapped.
 */
class SectionActivity : FlipboardActivity() {
    private lateinit var section: Section
    private lateinit var emptyView: TextView
    private val itemAdapter = SectionItemAdapter { item -> openItem(item) }
    private var loading: Disposable? = null

    override fun getUsageName() = "section"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        if (sectionId.isNullOrEmpty()) {
            // Nothing to show without a section.
            finish()
            return
        }
        section = mgr.user.findOrCreateSection(
            sectionId,
            intent.getStringExtra(EXTRA_FEED_TYPE),
            intent.getStringExtra(EXTRA_TITLE),
            null,
            intent.getStringExtra(EXTRA_IMAGE_URL),
            false
        )
        setContentView(R.layout.activity_section)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: section.displayTitle
        if (title != null) {
            toolbar.setTitle(title)
        }
        emptyView = findViewById(R.id.section_item_list_empty)
        findViewById<RecyclerView>(R.id.section_item_list).adapter = itemAdapter
        showOpenedItem()
        loadItems()
    }

    /**
     * Opened at an item (see Navigator.intentFor): that item's action bar (like, comment, flip,
     * share and its menu) shows under the list.
     */
    private fun showOpenedItem() {
        val itemId = intent.getStringExtra(SectionNavigator.EXTRA_ITEM_ID) ?: return
        val item = section.findTocItem(itemId) ?: return
        val actionBar = findViewById<ItemActionBar>(R.id.section_item_action_bar)
        actionBar.bindItem(section, item, actionBar)
        actionBar.visibility = View.VISIBLE
    }

    private fun loadItems() {
        loading?.dispose()
        emptyView.visibility = View.VISIBLE
        emptyView.setText(R.string.section_loading_items)
        loading = section.getItemsAsync2()
            .subscribeOnIo()
            .observeOnMain()
            .bindToLifecycle(this)
            .subscribe({ items ->
                if (items.isEmpty()) {
                    // Nothing stored yet: the feed comes from the server.
                    fetchItems()
                } else {
                    showItems(items)
                }
            }, {
                emptyView.visibility = View.VISIBLE
                emptyView.setText(R.string.section_load_failed)
            })
    }

    private fun fetchItems() {
        loading?.dispose()
        loading = section.itemEventBus.events()
            .filter { it is Section.SectionItemEvent.Finish || it is Section.SectionItemEvent.Error }
            .take(1)
            .observeOnMain()
            .bindToLifecycle(this)
            .subscribe({ event ->
                if (event is Section.SectionItemEvent.Error) {
                    emptyView.visibility = View.VISIBLE
                    emptyView.setText(R.string.section_load_failed)
                } else {
                    showItems(section.items)
                }
            }, {
                emptyView.visibility = View.VISIBLE
                emptyView.setText(R.string.section_load_failed)
            })
        if (!section.isInProgress() && !FeedUpdater.updateFeed(section, false, false)) {
            // The section can't be fetched: show what there is.
            loading?.dispose()
            showItems(section.items)
        }
    }

    private fun showItems(items: List<FeedItem>) {
        // Items without a title have nothing to show in this list.
        val shown = items.filter { !it.strippedTitle.isNullOrBlank() && !section.isItemMuted(it) }
        itemAdapter.setItems(shown)
        if (shown.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            emptyView.setText(R.string.section_no_items)
        } else {
            emptyView.visibility = View.GONE
        }
    }

    private fun openItem(item: FeedItem) {
        val url = item.sourceURL ?: return
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (viewIntent.resolveActivity(packageManager) != null) {
            startActivity(viewIntent)
        }
    }

    override fun onDestroy() {
        loading?.dispose()
        super.onDestroy()
    }

    private class SectionItemAdapter(
        private val onItemClick: (FeedItem) -> Unit,
    ) : RecyclerView.Adapter<SectionItemAdapter.Holder>() {
        private var items: List<FeedItem> = emptyList()

        fun setItems(newItems: List<FeedItem>) {
            items = newItems
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.title.text = item.strippedTitle
            holder.source.text = item.sourceDomain ?: ""
            holder.itemView.setOnClickListener { onItemClick(item) }
        }

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(android.R.id.text1)
            val source: TextView = view.findViewById(android.R.id.text2)
        }
    }

    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_FEED_TYPE = "extra_feed_type"
        const val EXTRA_TITLE = "extra_section_title"
        const val EXTRA_IMAGE_URL = "extra_section_image_url"
        const val EXTRA_FROM_SOCIAL = "extra_from_social"
        const val EXTRA_FILTER = "extra_filter"

        @JvmStatic
        fun createIntent(
            context: Context,
            sectionId: String,
            navFrom: String,
            feedType: String? = null,
            title: String? = null,
            imageUrl: String? = null,
            fromSocial: Boolean = false,
            filter: UsageEvent.Filter? = null,
        ): Intent = Intent(context, SectionActivity::class.java).apply {
            putExtra(EXTRA_SECTION_ID, sectionId)
            putExtra(EXTRA_NAV_FROM, navFrom)
            feedType?.let { putExtra(EXTRA_FEED_TYPE, it) }
            title?.let { putExtra(EXTRA_TITLE, it) }
            imageUrl?.let { putExtra(EXTRA_IMAGE_URL, it) }
            putExtra(EXTRA_FROM_SOCIAL, fromSocial)
            filter?.let { putExtra(EXTRA_FILTER, it.name) }
        }
    }
}
