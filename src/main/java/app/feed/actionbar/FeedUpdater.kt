/*
 * Keeps the ordered rows of a section feed in one list and serves them to a RecyclerView; every
 * change to that list is followed by the matching notify call, so the view stays in step. The
 * header goes in at construction and after clear, and a cover item that arrives later may replace
 * it. Ads come in through placeAd, which walks forward from below the seen and visible rows to the
 * first slot whose neighbours allow one. Rows of muted sources are parked in undoRows with the
 * index they had and go back when their source is unmuted.
 */
package app.feed.actionbar

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SectionActionHandler
import app.feed.video.CoverItemHolder
import app.feed.video.ValidItem
import com.flipboard.data.models.ValidSectionLink
import data.FeedItemSource
import flipboard.activities.BaseActivity
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.AdService
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import widgets.SubsectionsBar
import kotlin.math.max

/**
 * The adapter of a section feed page: the rows of [section]'s feed (its header, its items and the
 * ads placed between them), built from the feed's items as they arrive. [viewportHeight] is the
 * height the list has on screen, the largest an ad row may be; [layoutManager] tells which rows
 * the user sees, so ads are never placed among them.
 */
class FeedUpdater(
    private val activity: BaseActivity,
    private val layoutManager: LinearLayoutManager,
    private val adManager: AdManager,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: SubsectionsBar.State?,
    private val actionHandler: SectionActionHandler,
    private val layoutHelper: AppPromptManager,
    private val nglFeedConfig: NglFeedConfig?,
    private val isInHomeCarousel: Boolean,
    private val screenWidth: Int,
    private val viewportHeight: Int,
    private val usageTracker: SectionViewUsageTracker
) : RecyclerView.Adapter<PackageViewHolder>(), SectionView.AdListener2 {

    /**
     * The only owner of the row order; items exposes it read-only.
     */
    private val rows = ArrayList<FeedListItem>()

    /** The rows of the feed, top to bottom. */
    val items: List<FeedListItem>
        get() = rows

    /** Rows taken out of the feed (items of sources the user muted) that can still be put back. */
    private val undoRows = ArrayList<Pair<Int, FeedListItem>>()

    /** Draws a thin line between the rows. */
    val itemDecoration: RecyclerView.ItemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)

    /**
     * The height of the header row while it is on screen (0 once it scrolled away or when the feed
     * has none): ads are sized to the part of the list below it.
     */
    val headerHeight: Int
        get() {
            // Only a header that is the first row counts.
            if (rows.firstOrNull()?.let { isHeader(it) } != true) return 0
            // findViewByPosition gives null once row 0 is no longer laid out, so the height drops
            // to 0 after the header scrolls away.
            return layoutManager.findViewByPosition(0)?.height ?: 0
        }

    init {
        // Ids are not stable, so changes rely on the positional notify calls below.
        setHasStableIds(false)
        addHeader()
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Every row must be a PackageItem; any other FeedListItem makes this cast fail. The enum
     * ordinal is the view type number, and onCreateViewHolder turns it back into the enum.
     */
    override fun getItemViewType(position: Int): Int = (rows[position] as PackageItem).viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder {
        return when (val type = ItemType.Types.ViewType.values()[viewType]) {
            ItemType.Types.ViewType.ITEM_ARTICLE -> ArticleItemViewHolder(section, parent, actionHandler)
            ItemType.Types.ViewType.ITEM_SECTION -> SectionItemViewHolder(section, parent, actionHandler)
            ItemType.Types.ViewType.ITEM_HOME_CAROUSEL_COVER -> CarouselCoverViewHolder(parent, parentSection, section, actionHandler)
            ItemType.Types.ViewType.FEED_HEADER_TODAY -> TodayTabViewHolder(parent)
            ItemType.Types.ViewType.FEED_HEADER_TOPIC -> TopicHeaderViewHolder(parent, subsectionsBarState, actionHandler)
            ItemType.Types.ViewType.FEED_HEADER_MAGAZINE -> MagazineHeaderViewHolder(parent, actionHandler)
            ItemType.Types.ViewType.FEED_HEADER_PROFILE -> ProfileHeaderViewHolder(parent, actionHandler)
            ItemType.Types.ViewType.DIVIDER -> DividerViewHolder(parent)
            ItemType.Types.ViewType.AD_VAST -> PersistentVideoAdViewHolder.create(parent, adManager, section)
            ItemType.Types.ViewType.AD_MRAID -> AdPackageViewHolder2.create(parent, adManager, false)
            ItemType.Types.ViewType.AD_MRAID_FULL_PAGE -> AdPackageViewHolder2.create(parent, adManager, true)
            ItemType.Types.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD -> NativeAdViewHolder.create(parent, this, false, viewportHeight)
            ItemType.Types.ViewType.AD_CONSTRUCTED_NATIVE_DFP -> NativeAdViewHolder.create(parent, this, true, viewportHeight)
            ItemType.Types.ViewType.AD_NO_AD -> EmptyRowViewHolder(parent)
            // These kinds never come from rowFor or adRowFor, so reaching them means a row of the
            // wrong kind was added.
            ItemType.Types.ViewType.RECOMMENDED_MAGAZINES_CARD,
            ItemType.Types.ViewType.RECOMMENDED_TOPICS_CARD,
            ItemType.Types.ViewType.SEE_MORE -> throw IllegalStateException("A section feed has no $type rows")
        }
    }

    override fun onBindViewHolder(holder: PackageViewHolder, position: Int) {
        val row = rows[position] as PackageItem
        holder.bind(row, section)
        // Only content rows are reported; headers, dividers and ads are not.
        if (row is FeedItemViewModel || row is ItemsProvider) {
            layoutHelper.onContentRowShown(position)
        }
        // Nearing the end of what was loaded: the next page of the feed is asked for.
        if (position >= rows.size - LOAD_MORE_DISTANCE) {
            // This runs on every bind within the last LOAD_MORE_DISTANCE rows; with 20 rows,
            // binding any position from 15 to 19 asks again.
            actionHandler.subscribeSection()
        }
    }

    /** All the rows of the feed now. */
    fun currentItems(): List<FeedListItem> = ArrayList(rows)

    /** The (up to) [count] rows below the last one on screen: the ones the user reads next. */
    fun nextItems(count: Int): List<FeedListItem> {
        // findLastVisibleItemPosition gives -1 when nothing is laid out, so reading then starts at
        // row 0. For example, with the last visible row at 4, a count of 3 and 6 rows, only row 5
        // comes back.
        val start = max(0, layoutManager.findLastVisibleItemPosition() + 1)
        if (start >= rows.size) return emptyList()
        return ArrayList(rows.subList(start, minOf(rows.size, start + count)))
    }

    /** The feed item of the first item row on screen (or below it), if any. */
    fun topItem(): ValidItem<FeedItem>? {
        val first = max(0, layoutManager.findFirstVisibleItemPosition())
        // Carousels and other non-item rows are skipped, so this may return an item lower than the
        // first row on screen.
        for (index in first until rows.size) {
            itemOf(rows[index])?.let { return it }
        }
        return null
    }

    /** The list position of the row of the item [itemId], or -1 when the feed has none. */
    fun positionOf(itemId: String): Int = rows.indexOfFirst { itemOf(it)?.id == itemId }

    /** Empties the feed (a fresh load begins); the header comes back at once. */
    fun clear() {
        rows.clear()
        undoRows.clear()
        // The prompt helper's count of shown content rows starts again with the new feed.
        layoutHelper.reset()
        addHeader()
        notifyDataSetChanged()
    }

    /** Adds the row of [item] at the end of the feed (the cover of the section goes to its header). */
    fun addItem(item: ValidItem<FeedItem>) {
        val row = rowFor(item) ?: return
        // Header rows skip the muted and duplicate checks below.
        if (isHeader(row)) {
            // The section's own cover replaces the header built from the section.
            val headerIndex = rows.indexOfFirst { isHeader(it) }
            if (headerIndex >= 0) {
                rows[headerIndex] = row
                notifyItemChanged(headerIndex)
            } else {
                rows.add(0, row)
                notifyItemInserted(0)
            }
            return
        }
        // Items of muted sources and items already in the feed are dropped quietly.
        if (isMuted(item.legacyItem) || positionOf(item.id) >= 0) return
        rows.add(row)
        notifyItemInserted(rows.size - 1)
    }

    /** Puts the row of [item] at [index] (a similar story after the one the user opened). */
    fun insertItem(item: ValidItem<FeedItem>, index: Int) {
        if (positionOf(item.id) >= 0) return
        val row = rowFor(item) ?: return
        // Out-of-range indexes are clamped; for example index 50 with 10 rows appends at 10.
        // Unlike addItem, this does not check for muted sources.
        val position = index.coerceIn(0, rows.size)
        rows.add(position, row)
        notifyItemInserted(position)
    }

    /** Shows [item], the new content of the item [itemId], in its row. */
    fun updateItem(itemId: String, item: FeedItem) {
        val position = positionOf(itemId)
        if (position < 0) return
        // When the new content gives no valid item or no row, the old row stays.
        val row = item.toValidItem()?.let { rowFor(it) } ?: return
        rows[position] = row
        notifyItemChanged(position)
    }

    /** Takes the row of the item [itemId] out of the feed. */
    fun removeItem(itemId: String) {
        val position = positionOf(itemId)
        if (position < 0) return
        rows.removeAt(position)
        notifyItemRemoved(position)
    }

    /** Takes the rows at [positions] out of the feed. */
    fun removeItems(positions: List<Int>) {
        // Working from the highest position down keeps the lower positions valid while rows are
        // removed; for example [1, 3, 3] removes row 3 and then row 1. Positions outside the list
        // are ignored.
        for (position in positions.distinct().sortedDescending()) {
            if (position in rows.indices) {
                rows.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /** The rows taken out for muted sources can no longer be put back. */
    fun clearUndo() {
        undoRows.clear()
    }

    /** The user muted or unmuted sources: rows of muted sources leave the feed, unmuted ones come back. */
    fun onMutedSourcesChanged() {
        // Rows whose source is no longer muted go back where they were.
        val restored = undoRows.filter { (_, row) -> itemOf(row)?.let { !isMuted(it.legacyItem) } == true }
        // Ascending order puts each row back where it sat; for example rows parked as (2, C) and
        // (1, B) go in B at 1, then C at 2, which gives back A B C.
        for ((position, row) in restored.sortedBy { it.first }) {
            val at = position.coerceIn(0, rows.size)
            rows.add(at, row)
            notifyItemInserted(at)
        }
        // Only the restored pairs leave undoRows; rows still muted stay parked.
        undoRows.removeAll(restored.toSet())
        // Walking backwards keeps each recorded index equal to the row's position before any
        // earlier row was taken out.
        for (index in rows.indices.reversed()) {
            val item = itemOf(rows[index]) ?: continue
            if (isMuted(item.legacyItem)) {
                undoRows.add(index to rows.removeAt(index))
                notifyItemRemoved(index)
            }
        }
    }

    /**
     * Places the loaded ad [adHolder] in the feed below the rows the user has seen (up to
     * [lastSeenPosition]) and below the rows on screen, never next to another ad nor right after a
     * row that is not brand safe; [onPlaced] runs once it is in. [placementContext] names the
     * screen for the log. An ad whose kind the feed cannot show is dropped.
     */
    fun placeAd(
        adHolder: FLAdManager.AdHolder,
        placementContext: String,
        lastSeenPosition: Int,
        floatingViews: FloatingViewCoordinator,
        onPlaced: () -> Unit
    ) {
        val row = adRowFor(adHolder) ?: return
        // AdViewHolder is the video ad row here.
        if (row is AdViewHolder && floatingViews.hasFloatingView) {
            // One floating video at a time.
            return
        }
        // The slot is the row after whichever is lower on screen, the last seen row or the last
        // visible row; for example, with last seen 3 and last visible 6, the search starts at 7.
        val intended = max(lastSeenPosition + 1, layoutManager.findLastVisibleItemPosition() + 1).coerceIn(0, rows.size)
        var position = intended
        // Slots move down one by one, so an ad next to another ad or below an unsafe row pushes
        // the new one lower; for example, with an ad at 7, both 7 and 8 fail and 9 gives a drift
        // of 2.
        while (position < rows.size && !canPlaceAdAt(position)) {
            position++
        }
        // The last slot (rows.size, the end of the list) may fail as well, and then the ad is not
        // placed.
        if (!canPlaceAdAt(position)) return
        row.drift = position - intended
        val ad = adHolder.ad
        if (ad.position <= 0) {
            // A position the ad already carries is kept; otherwise it gets the 1-based slot it
            // landed in.
            ad.position = position + 1
        }
        rows.add(position, row)
        notifyItemInserted(position)
        FLAdManager.log.debug("[%s] ad %d placed at %d (%s), drift %d", section.title, ad.ad_id, position, placementContext, row.drift)
        onPlaced()
    }

    /** The brand safety keys of the items around [position], for targeting the next ad. */
    fun brandSafetyTargetingKeys(position: Int): BrandSafetyTargetingKeys? {
        // The window covers NEIGHBORS rows on each side, so position 10 reads rows 7 to 13,
        // carousel items included.
        val neighbors = neighboringItems(position)
        if (neighbors.isEmpty()) return null
        val first = neighbors.first()
        val firstTags = first.brandSafetyTags
        return BrandSafetyTargetingKeys(
            neighbors.flatMap { it.brandSafetyTags }.toSet(),
            neighbors.flatMap { it.brandSafetyKeywords }.toSet(),
            neighbors.flatMap { it.brandSafetyAdjacentTopics }.toSet(),
            neighbors.mapNotNull { it.sourceURL }.toSet(),
            first.sourceURL,
            if (firstTags.isEmpty()) null else firstTags.contains("b:clean")
        )
    }

    /** The web addresses of the items around [position], for targeting the next ad. */
    fun neighboringUrls(position: Int): List<String> = neighboringItems(position).mapNotNull { it.sourceURL }

    // SectionView.AdListener2: what the native ad rows report.

    override fun onAdBound(ad: Ad, view: View) {
        ad.sectionId = section.remoteId
        // The flag keeps a rebound ad view from counting its impression twice.
        if (!ad.impressionLogged) {
            adManager.trackImpression(ad, ad.impression_tracking_urls, FLAdManager.ImpressionEvent.IMPRESSION)
        }
    }

    override fun onAdClick(ad: Ad) {
        AdService.trackAdOpen(ad.click_value, ad.click_tracking_urls, ad, adManager.isFromBriefing)
        // When the ad has no item URL, the click value is the address reported.
        val url = ad.item?.sourceURL ?: ad.click_value
        AdService.trackClick(activity, section, ad, url)
    }

    override fun onSessionBegun(ad: Ad) {
        FLAdManager.log.debug("[%s] measurement session of ad %d begun", section.title, ad.ad_id)
    }

    override fun onSessionEnded(ad: Ad) {
        FLAdManager.log.debug("[%s] measurement session of ad %d ended", section.title, ad.ad_id)
    }

    private fun neighboringItems(position: Int): List<FeedItem> {
        if (rows.isEmpty()) return emptyList()
        val from = (position - NEIGHBORS).coerceAtLeast(0)
        val to = (position + NEIGHBORS + 1).coerceAtMost(rows.size)
        // This happens when position lies far beyond either end of the list, for example position
        // - 3 >= rows.size.
        if (from >= to) return emptyList()
        return feedItemsOf(rows.subList(from, to))
    }

    private fun canPlaceAdAt(position: Int): Boolean {
        // An empty feed, and also position 0 (with no row above), never takes an ad, so an ad
        // never opens the list.
        if (rows.isEmpty()) return false
        val before = rows.getOrNull(position - 1)
        val after = rows.getOrNull(position)
        if (before is AdItem<*> || after is AdItem<*>) return false
        // Rows that do not implement BrandSafe count as safe.
        if (before is BrandSafe && !before.isBrandSafe) return false
        return before != null
    }

    private fun adRowFor(adHolder: AdService.AdHolder): AdItem<AdService.AdHolder>? {
        val ad = adHolder.ad
        return when {
            // The branches are checked in order, so a VAST ad is never taken as native, and a
            // native ad with a unified native ad object gets the DFP row.
            ad.ad_type == "no-ad" -> NoAdPackageItem(adHolder)
            ad.isVast -> AdViewHolder(adHolder)
            ad.ad_type == "native" && ad.item?.dfpUnifiedNativeAd != null -> DfpNativeAdItem(adHolder)
            ad.ad_type == "native" && ad.item != null -> NativeAdItem(adHolder)
            // A display ad needs the view its loader made for it.
            ad.ad_type == "standard" && runCatching { adHolder.adItem }.isSuccess -> AdPackageViewHolder(adHolder)
            else -> null
        }
    }

    private fun rowFor(item: ValidItem<FeedItem>): FeedListItem? {
        return when (item) {
            is CoverItemHolder<FeedItem> -> when {
                // A magazine check comes before the today check, so a magazine that is also a
                // today feed gets the magazine header.
                section.isMagazine() -> MagazineHeaderItem(item)
                section.metadata.isTodayFeed -> TodayHeaderItem(item)
                // Other sections show their own header (or none) instead of the cover.
                else -> null
            }
            is FeedItemSource<FeedItem> -> SectionItemViewModel(item, false)
            else -> ArticleItemViewModel(item)
        }
    }

    /** The topic feeds open with their header (the topic and its subsections), another user's profile with the profile. */
    private fun addHeader() {
        // The topic check comes first; neither header is added inside the home carousel.
        if (section.isTopic() && !isInHomeCarousel) {
            rows.add(0, TopicHeaderItem(parentSection, subsections))
        } else if (section.shouldHideProfile && !isInHomeCarousel) {
            rows.add(0, ProfileHeaderItem())
        }
    }

    /** Whether [row] is the feed's header (a cover, the topic or profile header, or the today header). */
    private fun isHeader(row: FeedListItem): Boolean =
        row is CoverItem || row is TopicHeaderItem || row is ProfileHeaderItem || row is TodayHeaderItem

    /**
     * Only single-item rows have an item; carousels, headers and ads give null.
     */
    private fun itemOf(row: FeedListItem): ValidItem<FeedItem>? = (row as? FeedItemViewModel)?.item

    private fun isMuted(item: FeedItem): Boolean = FlipboardManager.instance.user.isMuted(item, false)

    /** The row of an ad slot the ad server left empty: it takes no room. */
    private class EmptyRowViewHolder(parent: ViewGroup) : PackageViewHolder(View(parent.context).apply {
        // A zero height keeps the empty slot from taking room or showing a gap.
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0)
    })

    companion object {
        /** How many rows on each side of an ad slot describe its surroundings. */
        private const val NEIGHBORS = 3

        /** How close to the last row the list gets before the next page is loaded. */
        private const val LOAD_MORE_DISTANCE = 5

        /**
         * Whether the list may snap to the row at [position] when snap scrolling is on: any row
         * but the header at the top (and not a row that left the list).
         */
        fun isSnapTarget(position: Int): Boolean = position > 0
    }
}
