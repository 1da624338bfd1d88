/*
 * Shows a topic and magazine picker as a RecyclerView whose rows come from a TopicPickerModel,
 * which is built in setupTopicPicker and fed through calls such as setTopicsAndMagazines,
 * showSearchResults and setTabDisplayMode. The inner adapter reads the model's items list and uses
 * each item's type to pick one of four holders: topic rows, section headers, "more" toggle rows
 * and magazine tiles. Taps on topic tags and tiles ask the model to toggle the selection, store
 * the result on the TopicInfo and report the new selected map to onSelectedTopicsChangedListener.
 * setupTopicPicker must run first, because until then the model is null and the adapter is empty.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.TopicTagView
import flipboard.gui.bind
import flipboard.gui.bindList
import flipboard.model.TopicInfo
import app.ads2.ImageManager
import res.R
import extensions.getDrawableCompat
import util.setVisibilityAndText

/**
 * RecyclerView that shows topic rows, section headers, "more" toggle rows and magazine tiles for picking topics.
 */
class TopicPickerCloud(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    /** Holds list state for the recycler view. */
    var topicPickerList: TopicPickerModel? = null

    /** Listens for changes to the selected topics. */
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null

    /** Listens for touch events. */
    private var onTouchListener: View.OnTouchListener? = null

    /** Layout resource ID for the rows. */
    var topicRowLayoutResId: Int = 0

    /** `true` if using tile mode for the magazine picker. */
    private var tileMode: Boolean = false

    /**
     * Remote ids of the topics that have been bound to a topic row.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()

    /**
     * Recycler view adapter.
     */
    private val topicPickerAdapter = TopicPickerAdapter()

    /**
     * Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change, and
     * the over-scroll glow is turned off.
     */
    init {
        setHasFixedSize(true)
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    fun clearTopicPickerList() = topicPickerList?.hideAll()

    /**
     * Creates a new model bound to the shared adapter, chooses a grid or linear layout, and
     * attaches the adapter last. Calling it again replaces the model and drops its earlier items.
     */
    fun setupTopicPicker(
        maxTopicRowWidth: Int,
        maxWidth: Int,
        topicRowLayoutResId: Int,
        topicTagViewLayoutResId: Int,
        selectedTopicsHeaderTitle: Int?,
        selectedMagazineHeaderTitle: Int?,
        tileMode: Boolean
    ) {
        // The row layout is read later in onCreateViewHolder for type-0 rows, so it is stored
        // before the adapter is attached.
        this.topicRowLayoutResId = topicRowLayoutResId
        topicPickerList = TopicPickerModel(
            topicPickerAdapter,
            maxTopicRowWidth,
            topicRowLayoutResId,
            topicTagViewLayoutResId,
            selectedTopicsHeaderTitle?.let { context.getString(it) },
            selectedMagazineHeaderTitle?.let { context.getString(it) }
        )
        this.tileMode = tileMode

        // Column worked example: if the tile dimension were 300 px, a maxWidth of 800 is below 900
        // and gives 2 columns, while 1000 gives 3.
        val maxColumns = 3
        val magazineTileWidth = context.resources.getDimensionPixelSize(R.dimen.magazine_tile_width)
        // Fall back to two columns when three tiles don't fit.
        val targetColumns = if (maxWidth < magazineTileWidth * maxColumns) 2 else maxColumns

        layoutManager = if (tileMode) {
            GridLayoutManager(context, targetColumns).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Type 2 is the magazine tile type, the same one that falls to the else
                        // branches in the adapter; types 0, 1 and 3 take the whole row.
                        return if (adapter?.getItemViewType(position) == 2) {
                            // Show magazine tiles as a single column.
                            1
                        } else {
                            // Show all other rows across the full width.
                            targetColumns
                        }
                    }
                }
            }
        } else {
            // Without tile mode, every row stacks vertically in one column and no span lookup
            // applies.
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
        adapter = topicPickerAdapter
    }

    /**
     * Sets the topics and magazines of the list, skipping topics without a title.
     *
     * Does nothing until `setupTopicPicker` has been called.
     *
     * @param topics The topics.
     * @param magazines The magazines.
     */
    fun setTopicsAndMagazines(topics: List<TopicInfo>, magazines: List<TopicInfo>) =
        topicPickerList?.setSelectedItems(
            topics.filter { !it.title.isNullOrBlank() },
            magazines
        )

    /** Shows [topics] as the followed (selected) topics. */
    fun setFollowedTopics(topics: List<TopicInfo>) {
        // Marks each topic as selected on the TopicInfo itself before it reaches the model, so the
        // tags bind in the selected state.
        topics.forEach { it.isSelected = true }
        // Passing an empty magazine list means this call sets topics only.
        setTopicsAndMagazines(topics, emptyList())
        // Rebinds every row so the new selection flags are drawn.
        notifyTopicsChanged()
    }

    /** Moves the followed topics from [previousTopics] to [followedTopics]. */
    fun updateFollowedTopics(previousTopics: List<TopicInfo>, followedTopics: List<TopicInfo>) {
        // Clears the flag only on topics dropped from the new list; membership uses the TopicInfo
        // equality. Topics in both lists stay selected and are set again in setFollowedTopics.
        previousTopics.filter { it !in followedTopics }.forEach { it.isSelected = false }
        setFollowedTopics(followedTopics)
    }

    fun setTopicPickerGroup(topicPickerGroup: TopicMagazineGroup) = topicPickerList?.addTopicGroup(topicPickerGroup)

    /**
     * Has no effect while no adapter is attached, since the call is made through a nullable
     * adapter.
     */
    fun notifyTopicsChanged() = adapter?.notifyDataSetChanged()

    fun clearTopics() {
        // Returns to the top after the model applies its pending changes, so the list does not
        // stay scrolled into rows that may have changed.
        topicPickerList?.applyPendingChanges()
        scrollToPosition(0)
    }

    /**
     * Shows search results in the list.
     *
     * @param searchResults The list of topics or magazines to show.
     */
    fun showSearchResults(searchResults: List<TopicInfo>, renewQueryString: String?, addQueryString: String?) {
        // Scrolling to position 0 makes the first search result visible instead of keeping the
        // previous scroll offset.
        topicPickerList?.setSearchResults(searchResults, renewQueryString, addQueryString)
        scrollToPosition(0)
    }

    /**
     * Updates the magazines shown in the list.
     */
    fun setMagazines(magazines: List<TopicInfo>) = topicPickerList?.updateMagazineInfo(magazines)

    /**
     * The stored listener sees every touch before the children do, but its return value is
     * ignored, so it can watch events but never consume them.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Only stores the listener for dispatchTouchEvent; View's own touch-listener slot is not set,
     * so the listener is not also called from onTouchEvent.
     */
    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        this.onTouchListener = onTouchListener
    }

    /**
     * Updates the list to match the mode of a selected tab.
     */
    fun setTabDisplayMode(mode: TopicPickerModel.DisplayMode) {
        // Modes other than the two handled here leave the model unchanged, but the list still
        // scrolls to the top.
        when (mode) {
            TopicPickerModel.DisplayMode.FOLLOWING_ONLY -> topicPickerList?.showFollowingOnly()
            TopicPickerModel.DisplayMode.MORE_TO_FOLLOW_ONLY -> topicPickerList?.showMoreToFollowOnly()
            else -> Unit
        }
        scrollToPosition(0)
    }

    /**
     * Listens for changes to the selected topics.
     */
    fun interface OnSelectedTopicsChangedListener {
        /**
         * Called when the user selects or unselects a topic.
         *
         * @param newTopics the selected topics
         * @param topicInfo the item that was just toggled
         * @param added `true` if the item was added, `false` if unselected
         */
        fun onSelectedTopicsChanged(newTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, added: Boolean)
    }

    /**
     * Reads the model's items on every call rather than keeping a copy, so the data set must be
     * announced through notifyTopicsChanged or the model after the items change.
     */
    inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // Before setupTopicPicker the model is null, so the list shows no rows.
            return topicPickerList?.items?.size ?: 0
        }

        override fun getItemViewType(position: Int): Int {
            // Item types: 0 topic row, 1 header, 3 more toggle, and any other value a magazine
            // tile.
            return topicPickerList?.items?.get(position)?.getType() ?: 0
        }

        /**
         * The holder and item casts rely on the view type from getItemViewType matching the holder
         * made for that type in onCreateViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            topicPickerList?.let { list ->
                when (getItemViewType(i)) {
                    0 -> {
                        (holder as TopicRowHolder).bindTopicRow(list.items[i] as TopicPickerModel.TopicRow)
                    }
                    3 -> {
                        (holder as MoreToggleHolder).bindMoreToggleRow(list.items[i] as TopicPickerModel.MoreItem)
                    }
                    1 -> {
                        val headerRowHolder = holder as HeaderRowHolder
                        val headerItem = list.items[i] as TopicPickerModel.HeaderItem
                        headerRowHolder.headerRowTextView.text = headerItem.title
                        // The top padding depends on tile mode and on whether this is the first row.
                        headerRowHolder.setHeaderPadding(
                            if (tileMode && i == 0) {
                                R.dimen.topic_picker_header_padding_tile_first
                            } else if (tileMode) {
                                R.dimen.topic_picker_header_padding_tile
                            } else if (i == 0) {
                                R.dimen.topic_picker_header_padding_first
                            } else {
                                R.dimen.topic_picker_header_padding
                            }
                        )
                    }
                    else -> { // magazine tile
                        (holder as MagazineTileHolder).bindMagazineTile(list.items[i] as TopicPickerModel.TopicItem)
                    }
                }
            }
        }

        /**
         * Type 0 uses the layout passed to setupTopicPicker; the other types use fixed layouts,
         * and every view type other than 0, 1 and 3 gets a magazine tile.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> {
                    val itemView = LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false)
                    TopicRowHolder(itemView, onClickListener)
                }
                1 -> {
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_header_row, parent, false)
                    HeaderRowHolder(itemView)
                }
                3 -> {
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_more_toggle_row, parent, false)
                    MoreToggleHolder(itemView)
                }
                else -> { // magazine tile
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_magazine_tile, parent, false)
                    MagazineTileHolder(itemView, tileClickListener)
                }
            }
        }

        /**
         * Toggles the selection of the topic stored in the clicked view's tag.
         */
        private var onClickListener = View.OnClickListener { v ->
            val list = topicPickerList ?: return@OnClickListener
            // Each tag's tag field holds its TopicInfo, set in bindTopicRow; the model's toggle
            // result becomes the topic's new selected state.
            val topic = v.tag as TopicInfo
            topic.isSelected = list.toggleTopicSelection(topic)
            // Listeners get the selected map read after the toggle, so it already includes or
            // excludes this topic.
            onSelectedTopicsChangedListener?.onSelectedTopicsChanged(list.getSelectedTopicsMap(), topic, topic.isSelected)
            // Updates the tapped view directly so it shows the new state without rebinding the
            // row.
            v.isSelected = topic.isSelected
        }

        /**
         * Receives the tile's checkbox view so the tile can show the new state without rebinding.
         */
        private val tileClickListener: (View, TopicInfo) -> Unit = { ivCheck, topic ->
            topicPickerList?.let { topicPickerList ->
                // Toggle selection for the topic/magazine.
                topic.isSelected = topicPickerList.toggleTopicSelection(topic)
                onSelectedTopicsChangedListener?.onSelectedTopicsChanged(
                    topicPickerList.getSelectedTopicsMap(),
                    topic,
                    topic.isSelected
                )

                // Show a magazine checkbox icon when selected.
                ivCheck.visibility = if (topic.isSelected) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Each row holds up to four tag views; all of them share the adapter's click listener and
     * scale when touched.
     */
    inner class TopicRowHolder(itemView: View, onClickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {
        private val topicTagViews: List<TopicTagView> by bindList(
            R.id.topic_tag_1,
            R.id.topic_tag_2,
            R.id.topic_tag_3,
            R.id.topic_tag_4
        )

        init {
            for (topicTag in topicTagViews) {
                topicTag.setOnClickListener(onClickListener)
                topicTag.setTouchScalingEnabled(true)
            }
        }

        fun bindTopicRow(topicRow: TopicPickerModel.TopicRow) {
            val topics = topicRow.topics
            // Topics past the fourth in a row are not shown, and unused tags are hidden because a
            // recycled holder may still show an earlier row's topics.
            topicTagViews.forEachIndexed { i, topicTag ->
                if (i < topics.size) {
                    val topic = topics[i]
                    // Records every topic bound to a tag; being a set, rebinding the same topic
                    // adds no duplicate.
                    shownTopicsSet.add(topic.remoteid)
                    topicTag.tag = topic
                    topicTag.setTopicText(topic.title)
                    topicTag.isSelected = topic.isSelected
                    topicTag.visibility = View.VISIBLE
                } else {
                    topicTag.visibility = View.GONE
                }
            }
        }
    }

    inner class HeaderRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: TextView by bind(R.id.topic_picker_header_text)

        /**
         * Changes only the top padding and keeps the left, right and bottom padding from the
         * layout.
         */
        fun setHeaderPadding(dimenRes: Int) {
            headerRowTextView.setPadding(
                headerRowTextView.paddingLeft,
                resources.getDimensionPixelSize(dimenRes),
                headerRowTextView.paddingRight,
                headerRowTextView.paddingBottom
            )
        }
    }

    inner class MagazineTileHolder(itemView: View, private val onTileClickListener: (View, TopicInfo) -> Unit) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail: ImageView by bind(R.id.magazine_tile_thumbnail)
        private val title: TextView by bind(R.id.magazine_tile_title)
        private val byLine: TextView by bind(R.id.magazine_tile_byline)
        private val checkbox: ImageView by bind(R.id.magazine_tile_checkbox)
        private val followers: TextView by bind(R.id.magazine_tile_followers)

        /**
         * Binds title, byline, follower count, image and checkbox, and sets the click listener
         * again on each bind so it captures the current topic.
         */
        fun bindMagazineTile(topicTile: TopicPickerModel.TopicItem) {
            val topic = topicTile.topic

            itemView.setOnClickListener {
                onTileClickListener(checkbox, topic)
            }

            title.text = topic.title
            // Without an author the byline is set to an empty string rather than hidden.
            byLine.text = if (!topic.author.isNullOrEmpty())
                itemView.context.getString(R.string.magazine_tile_byline_format, topic.author)
            else
                ""
            followers.setVisibilityAndText(
                if (!topic.followersFormatted.isNullOrEmpty())
                    itemView.context.getString(R.string.magazine_tile_followers_format, topic.followersFormatted)
                else {
                    null
                }
            )

            // Loads the tile image through ImageManager with the RecyclerView's context.
            ImageManager.newBuilder(context).load(topic.tileImage).into(thumbnail)

            // Show the checkbox only for selected items.
            checkbox.visibility = if (topic.isSelected) View.VISIBLE else View.GONE
        }
    }

    inner class MoreToggleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView by bind(R.id.topic_picker_more_toggle_text)

        /**
         * The arrow drawable and the label both depend on the row's expandable flag, group type
         * and following flag.
         */
        fun bindMoreToggleRow(row: TopicPickerModel.MoreItem) {
            val context = itemView.context
            val compoundDrawable = if (row.isExpandable)
                R.drawable.topic_picker_toggle_expandable
            else // (row.isExpandable == false)
                R.drawable.topic_picker_toggle_collapsible
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                context.getDrawableCompat(compoundDrawable),
                null
            )
            // The expandable case takes precedence; otherwise, for example, a non-expandable
            // "topic" row with following set shows the followed-topics text with moreCount, and a
            // non-expandable "magazine" row without it shows the suggested-magazines text. Any
            // group type other than these two also falls to the last branch.
            textView.text = when {
                row.isExpandable -> {
                    context.getString(R.string.topic_picker_toggle_expand)
                }
                row.groupType == "topic" && row.following -> {
                    context.getString(R.string.topic_picker_toggle_followed_topics, row.moreCount.toString())
                }
                row.groupType == "topic" -> {
                    context.getString(R.string.topic_picker_toggle_suggested_topics)
                }
                row.groupType == "magazine" && row.following -> {
                    context.getString(R.string.topic_picker_toggle_followed_magazines, row.moreCount.toString())
                }
                else -> {
                    context.getString(R.string.topic_picker_toggle_suggested_magazines)
                }
            }
            itemView.setOnClickListener {
                if (row.groupType == "topic") {
                    topicPickerList?.toggleMagazineGroupExpanded(row.group)
                } else {
                    topicPickerList?.toggleTopicGroupExpanded(row.group)
                }
            }
        }
    }
}
