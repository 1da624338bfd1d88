/*
 * Shows the user's followed sections as a grid of tiles, with an optional header, a search bar and
 * a sort and category menu. Sections go through updateSections, which drops a leading
 * cover-stories section unless it is wanted and applies sectionFilter, into filteredSections.
 * applyFilter then narrows and sorts them into sectionListToDisplay, which the adapter reads, and
 * writes the filter state back to the TocModel. Tiles that are visible, plus two positions on each
 * side, are refreshed through FeedUpdater when scrolling stops or sections change. Drags and "move
 * to top" call the user's moveSection with display positions shifted by one when cover stories are
 * hidden.
 */
package app.tile

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import app.R
import app.ads2.ActionSheet
import app.ads2.AppLog
import app.ads2.bindUntilDetached
import dialogs.AlertDialogBuilder
import dialogs.BaseDialogAction
import app.dragdrop.DragDropAdapter
import app.hint.HintBar
import app.magazine.grid.SectionActions
import extensions.ColorUtils
import util.StringFormatter
import extensions.colorOf
import app.util.drawableOf
import util.hideKeyboard
import app.util.ioToMain
import flipboard.activities.FlipboardActivity
import flipboard.gui.CarouselPage
import flipboard.gui.FLChameleonImageView
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.GridSpacingDecoration2
import flipboard.gui.OverflowMenu
import flipboard.gui.lazyColorFromContext
import flipboard.gui.lazyDimenFromContext
import flipboard.gui.section.SectionNavigator
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.service.SectionsChanged
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent

import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * itemLimit only takes effect when isCollapsable is true and itemLimit is above zero, so the
 * default of 0 shows every section. numberOfItemsToLoadPerSection is passed straight to
 * FeedUpdater.refreshSections.
 */
class TocView(
        private val flipboardActivity: FlipboardActivity,
        private val model: TocModel,
        showHeader: Boolean,
        private val overrideOnTileClick: ((Section) -> Unit)? = null,
        onBackButtonClicked: (() -> Unit)? = null,
        headerTitleIcon: Drawable? = null,
        showRefreshButton: Boolean = true,
        private val showOverflowMenu: ((View) -> Unit)? = null,
        showFilterButton: Boolean = true,
        private val showRearrangeHint: Boolean = false,
        private val isReorderingEnabled: Boolean = true,
        private val onDragStateChanged: ((Boolean) -> Unit)? = null,
        private val alwaysAllowUnfollow: Boolean = false,
        private val showCoverStories: Boolean = false,
        private val sectionFilter: (Section) -> Boolean = AcceptAllSectionsFilter,
        private val numberOfItemsToLoadPerSection: Int = 3,
        private val addHomeActions: Boolean = true,
        private val navFrom: String = "toc",
        private val isCollapsable: Boolean = false,
        private val itemLimit: Int = 0) : CarouselPage {

    /**
     * Default sectionFilter that keeps every section; it is a single shared instance.
     */
    private object AcceptAllSectionsFilter : (Section) -> Boolean {
        override fun invoke(section: Section) = true
    }

    /**
     * ALL means no category filter; categoryOf never returns ALL, so filtering by it is skipped
     * rather than matched.
     */
    enum class TocCategory {
        ALL, PROFILES, MAGAZINES, SOCIAL_SOURCES, OTHER
    }

    /**
     * USER_DEFINED keeps the order of filteredSections, which follows the user's own section
     * order.
     */
    enum class SortOrder {
        USER_DEFINED, ALPHABETICAL
    }

    /**
     * applyFilter writes category, searchText, sortOrder and filtered on every pass, so later
     * passes and the filter menu read the last applied state from here. canReorder gates both
     * dragging and the "move to top" menu item.
     */
    interface TocModel {
        var category: TocCategory
        var searchText: CharSequence
        var sortOrder: SortOrder
        var filtered: Boolean
        fun canReorder(): Boolean
    }

    /**
     * The layout is inflated without a parent, which is the lint warning suppressed here.
     */
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(flipboardActivity).inflate(if (showHeader) R.layout.toc2_with_header else R.layout.toc, null)

    /**
     * Holds the toc2_section_tile_width dimension in pixels, truncated to Int. It is the spacing
     * argument to GridSpacingDecoration and the farthest the filter bar may slide up.
     */
    private val columnCountProvider by lazyDimenFromContext(flipboardActivity, R.dimen.toc2_section_tile_width)
    private val columnCount: Int get() = columnCountProvider.toInt()
    /**
     * The filter icon uses the themed red when no category or sort is applied, and the gray
     * fallback otherwise.
     */
    private val defaultColor = colorOf(flipboardActivity, R.attr.flipboard_red)
    private val fallbackColorProvider by lazyColorFromContext(flipboardActivity, R.color.gray_dark)
    private val fallbackColor: Int get() = fallbackColorProvider

    /**
     * Integer division of screen width by tile width. For example, 1080 / 320 gives 3 columns. A
     * tile wider than the screen gives 0, which falls back to 2 on phone layouts and 4 otherwise.
     * The value is computed once, at construction.
     */
    private val spanCount: Int = flipboardActivity.resources.let {
        val screenWidth = it.displayMetrics.widthPixels
        val tileWidth = it.getDimensionPixelSize(R.dimen.toc2_tile_width)
        var count = screenWidth / tileWidth
        if (count == 0) {
            count = if (FlipboardManager.instance.isPhoneLayout) 2 else 4
        }
        count
    }

    private val filterBarContainer: View = contentView.findViewById(R.id.toc_filter_bar_container)
    private val searchBar: EditText = contentView.findViewById(R.id.toc_search_bar)
    private val filterButton: FLChameleonImageView = contentView.findViewById(R.id.toc_filter_button)

    private val recyclerView: RecyclerView = contentView.findViewById(R.id.toc_recyclerview)
    private val snackbarContainer: FrameLayout = contentView.findViewById(R.id.toc_frame_layout)

    private val adapter = TocAdapter()
    private val layoutManager = GridLayoutManager(flipboardActivity, spanCount, GridLayoutManager.VERTICAL, false)

    /**
     * filteredSections holds the user's sections after cover-story removal and sectionFilter, in
     * user order. sectionListToDisplay is the narrowed, sorted list the adapter binds from.
     */
    private val filteredSections = mutableListOf<Section>()
    private val sectionListToDisplay = mutableListOf<Section>()
    /**
     * Current vertical offset of the filter bar, kept between -columnCount and 0.
     */
    private var translationOffset: Float = 0f

    init {
        if (showHeader) {
            //setup header
            val rootView = contentView
            val backButton = rootView.findViewById<View>(R.id.section_back_button)

            if (onBackButtonClicked != null) {
                backButton.visibility = View.VISIBLE
                backButton.setOnClickListener { onBackButtonClicked.invoke() }
            } else {
                backButton.visibility = View.GONE
            }

            // The icon is tinted white and sized to a title_icon_size square, and it is placed at
            // the end of the header title.
            if (headerTitleIcon != null) {
                val icon = ColorUtils.tint(headerTitleIcon, colorOf(flipboardActivity, R.attr.white))
                val size = flipboardActivity.resources.getDimensionPixelSize(R.dimen.title_icon_size)
                icon.setBounds(0, 0, size, size)

                rootView.findViewById<TextView>(R.id.toc_header_title_textview)
                        .setCompoundDrawablesRelative(null, null, icon, null)
            }

            val refreshButton = rootView.findViewById<View>(R.id.toc_header_refresh_button)
            if (showRefreshButton) {
                refreshButton.setOnClickListener { forceRefresh() }
            } else {
                refreshButton.visibility = View.GONE
            }

            if (showOverflowMenu != null) {
                rootView.findViewById<View>(R.id.toc_header_overflow_button).let {
                    it.visibility = View.VISIBLE
                    it.setOnClickListener { v -> showOverflowMenu(v) }
                }
            }
        }

        // initialize filter bar search bar
        val searchIcon = drawableOf(flipboardActivity, R.drawable.icon_update_home).also { drawable ->
            drawable.colorFilter = ColorUtils.colorFilter(colorOf(flipboardActivity, R.attr.flipboard_red))
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        }
        searchBar.setCompoundDrawables(searchIcon, null, null, null)
        // textChanges emits the current text on subscription as well as each edit. The debounce
        // waits 500 ms after typing pauses, then reapplies the filter as a user action, which
        // scrolls back to the top.
        searchBar.textChanges()
                .debounce(500, TimeUnit.MILLISECONDS)
                .ioToMain()
                .doOnNext { applyFilter(model.category, it, model.sortOrder, true) }
                .subscribe()
        // Returns false, so the EditText still handles the touch itself (cursor and keyboard)
        // after focus is requested on ACTION_DOWN.
        searchBar.setOnTouchListener { _, event -> onSearchTouch(event) }

        if (showFilterButton) {
            // setup filter button
            filterButton.setOnClickListener { showFilterMenu() }
        } else {
            filterButton.visibility = View.GONE
        }

        // setup recyclerview
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(GridSpacingDecoration(spanCount, columnCount))
        recyclerView.addItemDecoration(GridSpacingDecoration2(flipboardActivity, spanCount))

        // DragDropAdapter turns the adapter into an ItemTouchHelper callback. Beyond
        // isReorderingEnabled, TocAdapter.canDrag decides each tile.
        DragDropAdapter(adapter, layoutManager, isReorderingEnabled)
                .let(::ItemTouchHelper)
                .attachToRecyclerView(recyclerView)

        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastScrollState = 0

            // State 0 is the idle state. Idle triggers a refresh, while the keyboard is hidden
            // only on the change from idle to moving, which lastScrollState tracks.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Refresh visible sections when scrolling stops
                if (newState == 0) {
                    refreshVisibleSections(false)
                }

                // Hide keyboard when scrolling **starts**
                if (lastScrollState == 0 && newState != 0) {
                    recyclerView.hideKeyboard()
                }

                lastScrollState = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView reports dx and dy of 0 after a layout pass changes the visible
                // range without scrolling, so tiles shown by a relayout get refreshed too.
                if (dx == 0 && dy == 0) {
                    refreshVisibleSections(false)
                }

                // translate filter container
                translationOffset -= dy
                translationOffset = translationOffset.coerceIn(-columnCount.toFloat(), 0f)
                filterBarContainer.translationY = translationOffset
            }
        })

        // Fills the grid at construction from the current user sections, before any change event
        // arrives.
        val sections = FlipboardManager.instance.user.sections
        updateSections(sections, false)

        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Subscribes on every attach and is disposed on detach. throttleLast keeps only
                // the last SectionsChanged in each 300 ms window, and the cast cannot fail because
                // of the filter above.
                User2.eventBus.events()
                        .filter { event -> event is SectionsChanged }
                        .bindUntilDetached(v)
                        .throttleLast(300, TimeUnit.MILLISECONDS)
                        .ioToMain()
                        .doOnNext { event ->
                            event as SectionsChanged
                            updateSections(event.user.sections, event.titlesChanged)

                            // update section titles as they become available and refresh oldest sections
                            refreshVisibleSections(refreshAllSections = false)
                        }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    /**
     * Works on a copy so that removing the cover-stories entry leaves the user's list untouched.
     * Only the first position is checked for cover stories. The current model filter is reapplied
     * as a non-user action, so the scroll position is kept.
     */
    private fun updateSections(rootSections: List<Section>, titlesChanged: Boolean) {
        var sections = rootSections.toMutableList()
        val firstSection = sections.firstOrNull()
        if (!showCoverStories && firstSection?.isCoverStories == true) {
            sections.removeAt(0)
        }

        filteredSections.clear()
        filteredSections += sections.filter(sectionFilter)
        applyFilter(model.category, model.searchText, model.sortOrder, false, titlesChanged)
    }

    /**
     * showFilterIconAsSelected ignores the search text, while notFiltered also needs blank text.
     * So typing alone recolors nothing but still switches to the filtered path.
     */
    private fun applyFilter(category: TocCategory, text: CharSequence, sortOrder: SortOrder, isUserAction: Boolean, titlesChanged: Boolean = false) {
        val sections = filteredSections.toTypedArray()

        // figure out if we need to filter
        val allCategories = category == TocCategory.ALL
        val emptyText = text.isBlank()
        val userDefinedOrder = sortOrder == SortOrder.USER_DEFINED

        val showFilterIconAsSelected = allCategories && userDefinedOrder
        val notFiltered = showFilterIconAsSelected && emptyText

        // The old contents must be copied before clearing, because DiffUtil compares the old list
        // against the new one.
        val oldList = sectionListToDisplay.toList()
        sectionListToDisplay.clear()

        if (notFiltered) {
            // no filters are applied
            sectionListToDisplay += sections
        } else {
            // The category filter uses categoryOf. The text filter is a case-insensitive contains
            // on displayTitle, so "tech" matches "Tech News" and "Biotech", and sections with a
            // null title are dropped. The alphabetical sort is stable.
            sequenceOf(*sections)
                    // category filter
                    .run { if (allCategories) this else this.filter { category == categoryOf(it) } }
                    // text filter
                    .run { if (emptyText) this else this.filter { it.displayTitle?.contains(text, true) == true } }
                    // sorting
                    .run { if (sortOrder == SortOrder.ALPHABETICAL) this.sortedWith(SectionTitleComparator()) else this }
                    .forEach { sectionListToDisplay += it }
        }

        // A collapsable grid shows only its first itemLimit sections until the user filters.
        if (isCollapsable && itemLimit > 0 && notFiltered && sectionListToDisplay.size > itemLimit) {
            // Example with itemLimit 6 and 10 sections: indices 6 to 9 are removed, leaving 6. A
            // filtered list is never cut.
            sectionListToDisplay.subList(itemLimit, sectionListToDisplay.size).clear()
        }

        // Rows match by remoteId. When titlesChanged is set, every matched row is reported as
        // changed so its title rebinds.
        DiffUtil.calculateDiff(SectionDiffCallback(oldList, sectionListToDisplay, titlesChanged)).dispatchUpdatesTo(this.adapter)

        // Only user-driven filtering jumps to the top and brings the filter bar fully back.
        if (isUserAction) {
            recyclerView.scrollToPosition(0)
            translationOffset = 0f
            filterBarContainer.translationY = translationOffset
        }

        // store the current filter state in the model
        model.filtered = notFiltered
        model.category = category
        model.searchText = text
        model.sortOrder = sortOrder

        filterButton.setDefaultColor(if (showFilterIconAsSelected) defaultColor else fallbackColor)
    }

    /**
     * Order matters: any service other than "flipboard" is a social source before the profile and
     * magazine checks run. Anything left over is OTHER, which no menu item selects.
     */
    private fun categoryOf(section: Section) = when {
        section.serviceName != "flipboard" -> TocCategory.SOCIAL_SOURCES
        section.isProfile -> TocCategory.PROFILES
        section.isMagazine -> TocCategory.MAGAZINES
        else -> TocCategory.OTHER
    }

    private val logger = AppLog.getOrCreate("toc")

    /**
     * Example: visible 4..9 in 20 sections refreshes 2..11. Visible 0..5 refreshes 0..7. Visible
     * 15..19 refreshes 13..19. With an empty list the last index is -1, below firstIndex, so
     * nothing runs.
     */
    private fun refreshVisibleSections(refreshAllSections: Boolean) {
        if (FlipboardManager.instance.user.isRefreshBlocked) {
            return
        }

        // Refresh tiles that are visible or up to two positions beyond them
        val firstVisibleIndex = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleIndex = layoutManager.findLastVisibleItemPosition()
        val totalCount = (lastVisibleIndex - firstVisibleIndex) + 1

        logger.d { "Visible indices: [$firstVisibleIndex, $lastVisibleIndex] | total: $totalCount" }

        if (totalCount == 0) return

        // Works on a snapshot, so the indices stay valid even if the display list changes during
        // the loop.
        val sections = sectionListToDisplay.toList()
        val firstIndex = (firstVisibleIndex - 2).coerceAtLeast(0)
        val lastIndex = (lastVisibleIndex + 2)
                .coerceAtMost(sections.lastIndex)

        logger.d { "Attempting to refresh sections at indices: $firstIndex -> $lastIndex" }

        if (lastIndex >= firstIndex) {
            // Keyed by display position. Only the sections themselves are passed on.
            val sectionsToUpdate = ArrayMap<Int, Section>(lastIndex - firstIndex + 1)
            val currentTime = System.currentTimeMillis()
            for (i in firstIndex..lastIndex) {
                val section = sections[i]
                val delta = currentTime - section.lastUpdateTime2

                val isIncomplete = section.isIncomplete
                // Sections updated within 10 minutes are skipped unless they are incomplete.
                // Incomplete sections are always refreshed.
                val recent = delta <= 10 * DateUtils.MINUTE_IN_MILLIS // 10 minutes

                if (recent && !isIncomplete) {
                    logger.d { "Skipping $i : ${section.displayTitle} (updated ${delta / 1000f} seconds ago)" }
                } else {
                    logger.d { "Refreshing $i : ${section.displayTitle}" }
                    sectionsToUpdate.put(i, section)
                }
            }

            if (sectionsToUpdate.isNotEmpty()) {
                // forceRefresh passes true here, which makes the second argument false. Ordinary
                // scroll and change refreshes pass true.
                FeedUpdater.refreshSections(sectionsToUpdate.values, !refreshAllSections, false, numberOfItemsToLoadPerSection)
            }
        }
    }

    private fun onSearchTouch(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            searchBar.requestFocus()
        }
        return false
    }

    /**
     * Each item changes one filter dimension, keeps the others from the model, and is applied as a
     * user action. The item marked selected reflects the model's current state.
     */
    private fun showFilterMenu() {
        ActionSheet.create(flipboardActivity).apply {
            addItem(R.string.toc2_sort_by_user_defined, isSelected = model.sortOrder == SortOrder.USER_DEFINED) { applyFilter(model.category, model.searchText, SortOrder.USER_DEFINED, true) }
            addItem(R.string.toc2_sort_by_alphabetical, isSelected = model.sortOrder == SortOrder.ALPHABETICAL) { applyFilter(model.category, model.searchText, SortOrder.ALPHABETICAL, true) }
            addDivider()
            addItem(R.string.tablet_sidebar_show_all_magazines, isSelected = model.category == TocCategory.ALL) { applyFilter(TocCategory.ALL, model.searchText, model.sortOrder, true) }
            addItem(R.string.tablet_sidebar_show_profiles, isSelected = model.category == TocCategory.PROFILES) { applyFilter(TocCategory.PROFILES, model.searchText, model.sortOrder, true) }
            addItem(R.string.tablet_sidebar_show_my_magazines, isSelected = model.category == TocCategory.MAGAZINES) { applyFilter(TocCategory.MAGAZINES, model.searchText, model.sortOrder, true) }
            addItem(R.string.tablet_sidebar_show_social_sources, isSelected = model.category == TocCategory.SOCIAL_SOURCES) { applyFilter(TocCategory.SOCIAL_SOURCES, model.searchText, model.sortOrder, true) }
            show()
        }
    }

    /**
     * getOrNull makes an out-of-range position compare as null rather than throw.
     */
    private class SectionDiffCallback(val oldList: List<Section>, val newList: List<Section>, val titlesChanged: Boolean) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList.getOrNull(oldItemPosition)?.remoteId == newList.getOrNull(newItemPosition)?.remoteId
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = if (titlesChanged) false else areItemsTheSame(oldItemPosition, newItemPosition)
    }

    /**
     * compareValues puts null titles first and compares strings case-sensitively, so "Zebra" sorts
     * before "apple".
     */
    private class SectionTitleComparator : Comparator<Section> {
        override fun compare(o1: Section, o2: Section) = compareValues(o1.displayTitle, o2.displayTitle)
    }

    inner class TocAdapter : RecyclerView.Adapter<TocAdapter.TileViewHolder>(), DragDropAdapter.DragDropListener {

        /**
         * When cover stories are shown, position 0 can never be dragged. When they are hidden,
         * every tile can be dragged as long as the model allows reordering.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder) = when {
            !model.canReorder() -> false
            !showCoverStories -> true
            viewHolder.adapterPosition > 0 -> true
            else -> false
        }

        override fun getItemCount() = sectionListToDisplay.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TileViewHolder(parent)

        override fun onBindViewHolder(holder: TileViewHolder, position: Int) = holder.bind(position)

        /**
         * Display positions are shifted by one when cover stories are hidden, because
         * updateSections removes a leading cover-stories section in that case. Example: a drag
         * from 0 to 3 becomes moveSection(1, 4).
         */
        override fun onMove(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            if (fromPosition != toPosition) {
                val fromSectionPosition = if (!showCoverStories) fromPosition + 1 else fromPosition
                val toSectionPosition = if (!showCoverStories) toPosition + 1 else toPosition

                // Update positions of sections
                FlipboardManager.instance.user.moveSection(fromSectionPosition, toSectionPosition, false)
            }
        }

        /**
         * Reports true for any non-idle ItemTouchHelper state.
         */
        override fun onDragStateChange(state: Int) {
            onDragStateChanged?.invoke(state != ItemTouchHelper.ACTION_STATE_IDLE)
        }

        /**
         * Moves the section at the same index in both lists so the grid follows the finger during
         * a drag. Saving the new order is left to onMove.
         */
        override fun onDragHover(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val draggedPosition = draggedViewHolder.adapterPosition
            val hoverOverPosition = hoverOverViewHolder.adapterPosition
            val section = filteredSections.removeAt(draggedPosition)
            filteredSections.add(hoverOverPosition, section)
            sectionListToDisplay.add(hoverOverPosition, sectionListToDisplay.removeAt(draggedPosition))
            notifyItemMoved(draggedPosition, hoverOverPosition)
        }

        inner class TileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(TocGridTile(parent.context)) {
            private val tileView = itemView as TocGridTile
            private val optionsButton = tileView.findViewById<View>(R.id.toc_grid_tile_options)
            /**
             * Placeholder colors cycle by position. For example, position 5 uses index 1, which is
             * toc_placeholder_2.
             */
            private val tileColors = intArrayOf(
                    R.color.toc_placeholder_1, R.color.toc_placeholder_2, R.color.toc_placeholder_3, R.color.toc_placeholder_4)

            init {
                // The listener is set once and reads tileView.section at click time, so it follows
                // rebinding. The invoke result is non-null when an override exists, so the
                // navigator runs only when none is set.
                tileView.setOnClickListener {
                    val section = tileView.section
                    if (section != null) {
                        // fall back to opening the section when no click override is set
                        overrideOnTileClick?.invoke(section)
                                ?: SectionNavigator.from(section).open(flipboardActivity, navFrom)
                    }
                }
            }

            fun bind(position: Int) {
                // reset image before rebinding
                tileView.imageView.clear()
                tileView.placeholderResId = tileColors[position % tileColors.size]

                val section = sectionListToDisplay[position]
                tileView.section = section

                // The listener is rebuilt on each bind so it captures this position's section.
                // Cover-stories tiles get no options button.
                optionsButton.setOnClickListener { showOverflowMenu(section, it) }
                optionsButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE
            }

            fun showOverflowMenu(section: Section, anchor: View) {
                val menu = OverflowMenu(flipboardActivity, anchor)
                // With cover stories shown, positions 0 and 1 cannot move, since 1 is already the
                // top. With them hidden, only position 0 cannot. Example: hidden, display 3 calls
                // moveSection(4, 1).
                val canMove = isReorderingEnabled && adapterPosition >= if (showCoverStories) 2 else 1

                if (model.canReorder() && canMove) {
                    menu.addItem(R.string.menu_item_move_to_top) {
                        val fromPosition = if (showCoverStories) adapterPosition else adapterPosition + 1
                        FlipboardManager.instance.user.moveSection(fromPosition, 1, false)
                    }
                }

                if (addHomeActions) {
                    SectionActions.showMenu(
                            menu, flipboardActivity, section, UsageEvent.MethodEventData.overflow_menu, "toc",
                            false)
                }

                // filteredSections includes the cover-stories entry when it is shown, hence the
                // higher minimum. For example, with cover stories shown and 2 sections, unfollow
                // is hidden unless alwaysAllowUnfollow is set.
                val minimumSections = if (showCoverStories) 2 else 1
                val showUnfollow = alwaysAllowUnfollow || filteredSections.size > minimumSections

                menu.addOptionalItem(R.string.unfollow, showUnfollow) {
                    // Unfollowing happens only after the confirmation dialog is confirmed. The
                    // message has the section's title inserted into it.
                    val builder = AlertDialogBuilder().apply {
                        setTitle(R.string.unfollow_cofirmation_title)
                        setMessage(StringFormatter.format(flipboardActivity.getString(R.string.unfollow_cofirmation_message), section.displayTitle))
                        setPositiveButton(R.string.unfollow)
                        setNegativeButton(R.string.cancel)
                        setPositiveAction(object : BaseDialogAction() {
                            override fun onConfirm(dialog: DialogFragment) {
                                FlipboardManager.instance.user.unfollow(section, true, navFrom, null, null)
                            }
                        })
                    }
                    builder.show(flipboardActivity, "unfollow_confirmation")
                }

                menu.show()
            }
        }
    }

    /**
     * Zeroes lastUpdateTime2 on every section known to the manager, not just the displayed ones,
     * so none counts as recent. Only the visible range plus the margin is then refreshed.
     */
    fun forceRefresh() {
        FlipboardManager.instance.allSections.forEach {
            it.setLastUpdateTime2(0)
        }

        refreshVisibleSections(refreshAllSections = true)
    }

    override val view: View get() = contentView

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    override fun onEnter(target: String?, from: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).apply {
            set(UsageEvent.CommonEventData.type, "all")
            set(UsageEvent.CommonEventData.nav_from, from)
            submit()
        }

        if (showRearrangeHint) {
            // If the view detaches before the one-second timer fires, the subscription is disposed
            // and the flag stays unset, so the hint is tried again on a later enter.
            val hasShownRearrangeHint = GlobalPrefs.globalSharedPrefs.getBoolean("has_show_rearrange_hint", false)
            if (!hasShownRearrangeHint) {
                Observable.timer(1, TimeUnit.SECONDS)
                        .ioToMain()
                        .doOnNext {
                            HintBar.make(flipboardActivity)
                                    .setText(R.string.toc_rearrange_magazines_hint)
                                    .setDuration(6000)
                                    .setDismissible(true)
                                    .showIn(snackbarContainer)

                            // The flag is written right after the hint is shown, so the hint
                            // appears at most once across launches.
                            GlobalPrefs.globalSharedPrefs.edit().putBoolean("has_show_rearrange_hint", true).apply()
                        }
                        .bindUntilDetached(snackbarContainer)
                        .subscribe()
            }
        }
    }

    override fun onLeave() {}
}
