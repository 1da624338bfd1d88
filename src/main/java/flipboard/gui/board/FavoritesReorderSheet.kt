/*
 * Shows the user's home favorites and hidden (opted-out) sections in a bottom sheet, where rows
 * can be dragged to reorder, hidden, unhidden, removed or deleted. The rows in `items` are rebuilt
 * by `updateSections` from the first repository load and from every repository update event, and
 * `ReorderAdapter` draws them as header or section rows. A drag moves rows locally in
 * `onDragHover`, and then `onMove` sends the move to the repository as indices among the
 * reorderable favorites. `show()` must run before any path that dismisses `dialog`. When an
 * `onItemRemovedDismissListener` is passed, dragging and personalizing are turned off, and a
 * removal closes the sheet.
 */
package flipboard.gui.board

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.AlertDialogBuilder
import dialogs.BaseDialogAction
import dialogs.ConfirmDialog
import app.dragdrop.DragDropAdapter
import app.dragdrop.DragDropAdapter.DragDropListener
import app.ads2.ImageManager
import util.bindTo
import util.findActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowMenu
import flipboard.gui.board.SidebarRow.HeaderRow
import flipboard.gui.board.SidebarRow.SectionRow
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesRepository
import flipboard.service.ConfigSettingProvider
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import resources.R
import app.events.DefaultObserver
import usage.UsageTracker
import util.StringFormatter
import extensions.observeOnMain
import extensions.subscribeOnIo

class FavoritesReorderSheet(
    private val activity: FlipboardActivity,
    private val navMethod: MethodEventData,
    private val onItemRemovedDismissListener: (() -> Unit)? = null,
) {
    /**
     * Assigned only in show(); dismissing it earlier throws UninitializedPropertyAccessException,
     * so personalize and dismiss-mode removals depend on show() having run.
     */
    private lateinit var dialog: Dialog
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countView: TextView = contentView.findViewById(R.id.favorites_reorder_count)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.favorites_reorder_recycler_view)
    /**
     * Row order is always the cover stories row, then the favorites, then, if any exist, a header
     * and the hidden rows. Drag hovers change the order in place, and updateSections replaces the
     * whole list.
     */
    private val items: MutableList<SidebarRow> = ArrayList()
    private val adapter: ReorderAdapter = ReorderAdapter()
    private val itemTouchHelper: ItemTouchHelper
    /**
     * Set by any move and by any remove-button tap, even if the user then cancels the menu; it is
     * reported as the success value when the sheet closes.
     */
    private var reordered = false
    /**
     * Holds the remoteIds whose "hidden section viewed" event was already sent. It is never
     * cleared, so the event fires at most once per id for the life of this sheet, even when
     * updateSections rebuilds the rows.
     */
    private val hiddenSectionIds: MutableSet<String> = mutableSetOf()
    /**
     * True puts the sheet in remove-then-close mode: drag handles and personalize buttons are
     * hidden, and a successful remove or delete calls the listener and dismisses the sheet.
     */
    private val hasDismissListener = onItemRemovedDismissListener != null

    init {
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        // Every FavoritesUpdated event rebuilds the rows. The opt-out and unhide calls below
        // subscribe without reading values, so their results can reach the list only through this
        // path. The stream is bound to contentView and switched to the main thread because
        // updateSections changes views.
        FavoritesRepository.eventBus
            .events()
            .bindTo(contentView)
            .observeOnMain() // Observing favorites repository events on main thread.
            .doOnNext { event ->
                if (event is FavoritesRepository.FavoritesEvent.FavoritesUpdated) {
                    updateSections(event.favorites.favorites, event.favorites.optOuts)
                }
            }
            .subscribe(DefaultObserver())

        // Loads the first list on the IO thread and delivers it on the main thread. An error is
        // only printed, and the sheet stays empty until a bus event arrives.
        FavoritesRepository.loadFavorites()
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(object : DefaultObserver<FavoritesAndOptOuts>() {
                override fun onNext(value: FavoritesAndOptOuts) {
                    updateSections(value.favorites, value.optOuts)
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }
            })

        // The adapter is passed in as the DragDropListener, so drag callbacks come back to
        // ReorderAdapter's canDrag, onDragHover and onMove.
        itemTouchHelper = ItemTouchHelper(DragDropAdapter(adapter, layoutManager, false))
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Logs one edit_home event per dismissal. success is 1 if anything was reordered or a remove
     * was tapped, and 0 otherwise. navMethod is sent as target_id.
     */
    private fun onDialogDismissed(@Suppress("UNUSED_PARAMETER") di: DialogInterface?) {
        UsageEvent.create(EventAction.edit_home, EventCategory.section).apply {
            set(CommonEventData.success, if (reordered) 1 else 0)
            set(CommonEventData.target_id, navMethod)
        }.submit()
    }

    /**
     * Each call builds a new BottomSheetDialog around the same contentView and replaces `dialog`,
     * then logs that the sheet was entered.
     */
    fun show() {
        dialog = BottomSheetDialog(activity).apply {
            setContentView(contentView)
            setOnDismissListener { di ->
                onDialogDismissed(di)
            }
        }
        dialog.show()
        UsageEvent.create(EventAction.enter, EventCategory.general).apply {
            set(CommonEventData.type, EventDataType.dynamic_home_feed_sheet)
        }.submit()
    }

    /**
     * Rebuilds every row from scratch. For example, favorites [A, B] and optOuts [C] give five
     * rows: cover, A, B, header, C. With no optOuts, no header is added.
     */
    private fun updateSections(
        favorites: List<Section>,
        optOuts: List<Section>,
    ) {
        items.apply {
            clear()
            // The cover stories row is always listed first as a favorite, but bind() never lets it
            // be dragged or hidden.
            add(SectionRow(FlipboardManager.instance.user.coverStories, true))
            addAll(favorites.map { SectionRow(it, true) })
            if (optOuts.isNotEmpty()) {
                add(HeaderRow(R.string.favorites_reorder_hidden_header))
                addAll(optOuts.map { SectionRow(it, false) })
            }
        }
        // A full refresh is used because the whole list was replaced, not edited.
        adapter.notifyDataSetChanged()
        // Dynamic feeds are left out of the count. If B above is dynamic, the count is 1, and it
        // is formatted together with the configured maximum.
        val count = favorites.count { !it.meta.dynamicFeed }
        countView.text = StringFormatter.format(
            activity.getString(R.string.favorites_reorder_count_format),
            count,
            ConfigSettingProvider.getSetting().maxFavoritesCount
        )
    }

    internal inner class ReorderAdapter : Adapter<ViewHolder>(), DragDropListener {

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Favorite and hidden rows get different view types even though both use
         * SectionViewHolder, so RecyclerView recycles their views in separate pools.
         */
        override fun getItemViewType(position: Int): Int {
            return when (val itemData = items[position]) {
                is HeaderRow -> TYPE_HEADER
                is SectionRow ->
                    if (itemData.isFavorite) {
                        TYPE_FAVORITE_SECTION
                    } else {
                        TYPE_HIDDEN_SECTION
                    }
            }
        }

        /**
         * Only section rows whose most recent bind marked them reorderable can be dragged. Header
         * rows never can.
         */
        override fun canDrag(viewHolder: ViewHolder): Boolean {
            return viewHolder is SectionViewHolder && viewHolder.isReorderable()
        }

        /**
         * Called once the drag ends. By then onDragHover has already reordered `items`, so both
         * positions are read from the new order. A blocking dialog stays up until the repository
         * call finishes.
         */
        override fun onMove(
            fromPosition: Int,
            fromViewHolder: ViewHolder,
            toPosition: Int,
            toViewHolder: ViewHolder
        ) {
            val dialog = ConfirmDialog().apply {
                setMessage(R.string.favorites_reorder_reordering)
                show(this@FavoritesReorderSheet.activity, "reordering")
            }

            reordered = true

            // Positions are sent as indices among the reorderable favorites only.
            val reorderableFavorites = items.asSequence()
                .filterIsInstance<SectionRow>()
                .filter { !it.section.meta.dynamicFeed && !it.section.isCoverStories }
                .toList()

            val fromItem = items[fromPosition]
            val toItem = items[toPosition]
            val fromIndex = reorderableFavorites.indexOf(fromItem)
            val toIndex = reorderableFavorites.indexOf(toItem)

            FavoritesRepository
                .moveFavorite(fromIndex, toIndex)
                .subscribeOnIo()
                .observeOnMain()
                .doFinally {
                    // Closes the progress dialog after either success or failure.
                    dialog.dismiss()
                }.bindTo(activity)
                .subscribe(MoveFavoriteErrorObserver())
        }

        /**
         * Runs on each hover step so the rows follow the finger. The repository is called only
         * once the drag ends, in onMove.
         */
        override fun onDragHover(draggedViewHolder: ViewHolder, targetViewHolder: ViewHolder) {
            val fromPosition = draggedViewHolder.bindingAdapterPosition
            val toPosition = targetViewHolder.bindingAdapterPosition
            // Removing and then inserting shifts the rows in between. For example, [cover, A, B,
            // C] moved from 1 to 3 becomes [cover, B, C, A].
            items.add(toPosition, items.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onDragStateChange(state: Int) {}
        /**
         * The type checks make sure a holder is bound only to a row of its kind. A mismatched pair
         * is left unbound.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val item = items[position]
            if (viewHolder is SectionViewHolder && item is SectionRow) {
                viewHolder.bind(item.section, item.isFavorite)
            } else if (viewHolder is HeaderViewHolder && item is HeaderRow) {
                viewHolder.label.setText(item.titleRes)
            }
        }

        /**
         * Both favorite and hidden view types get a SectionViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return if (viewType == TYPE_HEADER) {
                HeaderViewHolder(parent)
            } else {
                SectionViewHolder(parent)
            }
        }

        private inner class HeaderViewHolder(parent: ViewGroup): ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.favorites_reorder_header, parent, false)
        ) {
            /**
             * The header layout's root must be a TextView, or this cast throws.
             */
            val label: TextView = itemView as TextView
        }

        internal inner class SectionViewHolder(parent: ViewGroup) : ViewHolder(
            FavoritesReorderItemView(parent.context)
        ) {
            val view: FavoritesReorderItemView = itemView as FavoritesReorderItemView

            private var reorderable = true

            fun isReorderable() = reorderable

            /**
             * Every section row gets the same fixed height from resources, full width.
             */
            init {
                val itemHeightPx = itemView.context.resources
                    .getDimensionPixelOffset(R.dimen.favorites_reorder_item_height)
                itemView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    itemHeightPx
                )
            }

            fun bind(
                section: Section,
                isFavorite: Boolean
            ) {
                // Track each hidden board once, even across rebinds of
                // the same row.
                val remoteId = section.remoteId
                if (!isFavorite && remoteId !in hiddenSectionIds) {
                    hiddenSectionIds.add(remoteId)
                    UsageTracker.createEvent(
                        EventCategory.general,
                        EventAction.display_item,
                        section
                    ).apply {
                        set(CommonEventData.type, EventDataType.dynamic_home_feed_hidden_section_viewed)
                    }.submit()
                }
				
                // A row can be dragged only if it is a favorite, is neither cover stories nor a
                // dynamic feed, and the sheet is not in dismiss mode.
                reorderable = !section.isCoverStories && !section.meta.dynamicFeed && isFavorite && !hasDismissListener
                view.removeButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE
                // In dismiss mode the handle is GONE and gives up its space. Otherwise a handle
                // that can't drag is INVISIBLE and keeps its space, so titles stay aligned.
                view.reorderHandleView.visibility = when {
                    reorderable -> View.VISIBLE
                    hasDismissListener -> View.GONE
                    else -> View.INVISIBLE
                }

                // Personalize is offered only for sections that allow it, are not root boards, and
                // only outside dismiss mode.
                val showPersonalizeButton = section.isPersonalizeEnabled &&
                    !section.isRootBoard() && !hasDismissListener
                view.titleIconView.visibility = if (showPersonalizeButton) View.VISIBLE else View.GONE
                view.personalizeButton.visibility = if (showPersonalizeButton) View.VISIBLE else View.GONE

                // The same button hides favorites and unhides hidden rows, so its icon follows the
                // row's state.
                if (isFavorite) {
                    view.removeButton.setImageResource(R.drawable.favorites_reorder_hide)
                } else {
                    view.removeButton.setImageResource(R.drawable.favorites_reorder_show)
                }

                // Dynamic today feeds are titled by author name instead of display title.
                view.titleTextView.text =
                    if (section.isDynamicTodayFeed) {
                        section.authorName
                    } else {
                        section.displayTitle
                    }

                // If the section has no image, the default magazine image URL from config is
                // loaded instead.
                val image = section.tocItem?.availableImage
                if (image != null) {
                    ImageManager
                        .from(activity)
                        .load(image)
                        .fit()
                        .into(view.itemImageView)
                } else {
                    ImageManager
                        .from(activity)
                        .load(ConfigSettingProvider.getSetting().defaultMagazineImageURLString)
                        .fit()
                        .into(view.itemImageView)
                }

                // The listeners are set again on every bind, so a recycled holder acts on the
                // section and favorite state of its current row.
                view.personalizeButton.setOnClickListener {
                    onPersonalizeClicked(section)
                }
                view.removeButton.setOnClickListener {
                    onRemoveClicked(isFavorite, section, it)
                }

                // Returns false, so the touch is not consumed.
                view.reorderHandleView.setOnTouchListener { _, event ->
                    onReorderTouch(event)
                }
            }

            /**
             * Closes the sheet before opening board customization.
             */
            private fun onPersonalizeClicked(section: Section) {
                dialog.dismiss()
                BoardCustomizePresenter.showWithDefaults(
                    activity,
                    section,
                    MethodEventData.personalize,
                    "edit_home"
                )
            }

            /**
             * Branches: a favorite dynamic feed gets a hide-forever menu; a favorite non-root
             * board gets a remove-or-delete menu; any other favorite gets a remove confirmation; a
             * hidden dynamic feed is unhidden; other hidden rows get no action beyond setting
             * reordered.
             */
            private fun onRemoveClicked(
                isFavorite: Boolean,
                section: Section,
                view: View
            ) {
                reordered = true

                if (isFavorite) {
                    when {
                        section.meta.dynamicFeed -> {
                            UsageTracker.createEvent(
                                EventCategory.general,
                                EventAction.enter,
                                section
                            ).apply {
                                set(CommonEventData.type, EventDataType.dynamic_home_feed_hide_forever_alert)
                            }.submit()
                            // The confirm event is logged right after the opt-out call starts, not
                            // after it finishes. A loading indicator covers the call and is hidden
                            // on success or error.
                            OverflowMenu(activity, view).apply {
                                addItem(R.string.favorites_reorder_hide_forever) {
                                    this@FavoritesReorderSheet.activity.loadingIndicator.show()
                                    FavoritesRepository
                                        .optOutFavorite(section)
                                        .observeOnMain()
                                        .bindTo(contentView)
                                        .doFinally {
                                            this@FavoritesReorderSheet.activity.hideLoadingIndicator()
                                        }
                                        .subscribe(DefaultObserver())
                                    UsageTracker.createEvent(
                                        EventCategory.general,
                                        EventAction.tap_action,
                                        section
                                    ).apply {
                                        set(CommonEventData.type, EventDataType.dynamic_home_feed_hide_forever_confirm)
                                    }.submit()
                                }
                                show()
                            }
                        }
                        // After deletion, the callback rebuilds the rows from the returned lists,
                        // and in dismiss mode it notifies the listener and closes the sheet.
                        section.isBoard() && !section.isRootBoard() -> {
                            OverflowMenu(activity, view).apply {
                                addItemWithTitle(activity.getString(R.string.action_sheet_remove_from_home)) {
                                    showRemoveDialog(section)
                                }
                                addItemWithTitle(activity.getString(R.string.action_sheet_delete_section)) {
                                    BoardActions.confirmDeleteBoard(
                                        section,
                                        activity,
                                        section.boardId,
                                        navMethod,
                                        "edit_home"
                                    ) { favorites, optOuts ->
                                        updateSections(favorites, optOuts)
                                        if (hasDismissListener) {
                                            onItemRemovedDismissListener?.invoke()
                                            dialog.dismiss()
                                        }
                                    }
                                }
                                show()
                            }
                        }
                        else -> {
                            showRemoveDialog(section)
                        }
                    }
                } else {
                    // Unhiding is offered only for dynamic feeds. It requests favorite status and
                    // relies on the repository event for the new rows.
                    if (section.meta.dynamicFeed) {
                        UsageTracker.createEvent(
                            EventCategory.general,
                            EventAction.tap_action,
                            section
                        ).apply {
                            set(CommonEventData.type, EventDataType.dynamic_home_feed_unhide)
                        }.submit()
                        activity.loadingIndicator.show()
                        FavoritesRepository
                            .requestFavoriteStatus(section)
                            .observeOnMain()
                            .bindTo(contentView)
                            .doFinally {
                                activity.hideLoadingIndicator()
                            }
                            .subscribe(DefaultObserver())
                    }
                }
            }

            /**
             * Starts the drag as soon as the handle is touched, with no long press needed.
             */
            private fun onReorderTouch(event: MotionEvent): Boolean {
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    itemTouchHelper.startDrag(this)
                }
                return false
            }

            /**
             * Asks the user first, and the removal itself runs only from the positive button
             * through RemoveFromHomeDialog.
             */
            fun showRemoveDialog(section: Section) {
                //ask user before removing it
                AlertDialogBuilder().apply {
                    setMessage(itemView.findActivity().resources.getString(R.string.action_sheet_remove_from_home))
                    setPositiveButton(R.string.favorites_reorder_remove_confirm)
                    setNegativeButton(R.string.favorites_reorder_cancel)
                    setPositiveAction(RemoveFromHomeDialog(section))
                    show(itemView.findActivity(), "remove_from_home")
                }
            }

            /**
             * Removes the section with the source "carousel". Success logs the edit with 1,
             * rebuilds the rows from the returned favorites and opt-outs, and in dismiss mode
             * notifies the listener and closes the sheet. Failure logs the edit with 0.
             */
            internal inner class RemoveFromHomeDialog(private val section: Section) : BaseDialogAction() {
                override fun onDialogReady(df: DialogFragment) {
                    FavoritesRepository
                        .removeFavorite(section, "carousel")
                        .subscribeOnIo()
                        .observeOnMain()
                        .bindTo(itemView.findActivity())
                        .doOnNext { (favorites, optOuts) ->
                            MagazineMenuActions.logSectionEdit(
                                section,
                                EventDataType.remove_from_home,
                                navMethod,
                                "edit_home",
                                1
                            )
                            updateSections(favorites, optOuts)
                            if (hasDismissListener) {
                                onItemRemovedDismissListener?.invoke()
                                dialog.dismiss()
                            }
                        }
                        .doOnError {
                            MagazineMenuActions.logSectionEdit(
                                section,
                                EventDataType.remove_from_home,
                                navMethod,
                                "edit_home",
                                0
                            )
                        }
                        .subscribe(DefaultObserver())
                }
            }
        }

        /**
         * Handles only failed moves: it prints the error and shows an alert. Success values pass
         * through unhandled.
         */
        internal inner class MoveFavoriteErrorObserver : DefaultObserver<FavoritesAndOptOuts>() {
            override fun onError(e: Throwable) {
                e.printStackTrace()
                AlertDialogBuilder().run {
                    setTitle(R.string.favorites_reorder_error_title)
                    setMessage(R.string.favorites_reorder_move_error)
                    show(this@FavoritesReorderSheet.activity, "error")
                }
            }
        }
    }

    /**
     * View type ids returned by getItemViewType. Only TYPE_HEADER picks a different holder in
     * onCreateViewHolder.
     */
    companion object {
        private const val TYPE_HEADER = 1
        private const val TYPE_FAVORITE_SECTION = 2
        private const val TYPE_HIDDEN_SECTION = 3
    }
}
