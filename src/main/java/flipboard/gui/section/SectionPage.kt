/*
 * Lays out one feed page by hand: an optional SectionPageHeader on top, item views placed in the
 * areas of the group's template, and content views that fill the whole content area. Page builders
 * add views with addItemViewHolder or addContentView and set flags such as full bleed, full
 * margin, cover page or inverted background. They then call updateHeader to fill the header's
 * toolbar and the view for its style. onMeasure and onLayout both work out a content rectangle
 * from the header height, the margin and the flags, and give the i-th item view the i-th template
 * area of it. getChildDrawingOrder keeps the header drawn over the items.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.ads2.SectionActionHandler
import app.community.GroupHeaderView
import app.community.GroupJoinButton
import app.feed.actionbar.ProfileHeaderItem
import app.feed.actionbar.ProfileHeaderViewHolder
import app.quaravan.QuaraVanSection
import app.topic.TopicHeaderView
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionFeedViewModel
import flipboard.gui.section.item.ChildViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section
import helpers.ViewPool
import res.R
import ui.colorFromAttribute
import util.getActivity
import viewstate.ViewStateHolder

/**
 * One page of a flipped section feed: an optional header on top and the views of the [group]'s
 * items laid out in the areas of its template below it. Loading, no-content, invite and ad pages
 * are SectionPages too.
 */
@SuppressLint("ViewConstructor")
open class SectionPage(
    context: Context,
    private val group: Group,
    val section: Section,
    val parentSection: Section?,
    val sectionViewUsageTracker: SectionViewUsageTracker?,
    val navFrom: String
) : ViewGroup(context) {

    /** Header style of the first page of special feeds. */
    enum class HeaderStyle { NORMAL, SPECIAL, PROFILE, PLAIN }

    /** The header with the section title and the toolbar; null when the group hides the header. */
    var headerView: SectionPageHeader? = null
        private set

    /**
     * Index i in this list is matched with area i of the template and item i of the group, so the
     * order of addItemViewHolder calls matters.
     */
    private val itemViewHolders = ArrayList<ChildViewHolder>()
    /**
     * Views sized to the whole content rectangle, with no template area.
     */
    private val contentViews = ArrayList<View>()

    var isImagePage = false
        private set
    var isVideoPage = false
        private set
    var isSectionTilePage = false
        private set
    var isAudioPage = false
        private set
    var isFullBleed = false
        private set
    var isFullMargin = false
        private set
    var isBackgroundInverted = false
        private set
    var isFirstPageInFeed = false
        private set
    var headerStyle = HeaderStyle.NORMAL
        private set

    /** Sets [magazineCoverPage], for callers that use a setter call. */
    @JvmName("applyMagazineCoverPage")
    fun setMagazineCoverPage(coverPage: Boolean) {
        magazineCoverPage = coverPage
    }

    /** Whether this page shows a magazine's cover (the header then stays over the cover). */
    var magazineCoverPage = false
        set(value) {
            // Changing this moves the header over the content or off it, and changes where the
            // content starts (see contentTop), hence the relayout.
            field = value
            headerView?.setOverlay(value)
            requestLayout()
        }

    private var alwaysHideSeparator = false
    /**
     * 0 means no update time was given, which refreshContent takes as nothing to show again.
     */
    private var lastUpdateTime = 0L

    init {
        setWillNotDraw(false)
        // Makes the framework ask getChildDrawingOrder for the order in which the children are
        // drawn.
        isChildrenDrawingOrderEnabled = true
        setBackgroundColor(colorFromAttribute(context, R.attr.sectionBackground))
        // When the header is hidden, headerView stays null and every header call below does
        // nothing through ?.; the header is added first, so it is usually child 0.
        if (!group.hideHeader) {
            val header = SectionPageHeader(context)
            header.setTitle(section.title)
            headerView = header
            addView(header)
        }
    }

    fun getGroup(): Group = group

    fun setImagePage(imagePage: Boolean) {
        isImagePage = imagePage
    }

    fun setVideoPage(videoPage: Boolean) {
        isVideoPage = videoPage
    }

    fun setSectionTilePage(sectionTilePage: Boolean) {
        isSectionTilePage = sectionTilePage
    }

    fun setAudioPage(audioPage: Boolean) {
        isAudioPage = audioPage
    }

    /** Items fill the page edge to edge, under the header, with no margins. */
    fun setFullBleed(fullBleed: Boolean) {
        isFullBleed = fullBleed
        // The header lies over the items while either full bleed or a cover page is set.
        headerView?.setOverlay(fullBleed || magazineCoverPage)
        requestLayout()
    }

    /** Items keep the page margin on every side, also next to the header. */
    fun setFullMargin(fullMargin: Boolean) {
        isFullMargin = fullMargin
        requestLayout()
    }

    /**
     * Shows the page on a dark background (image pages on tablets, full-page ads) and returns
     * whether it now is.
     */
    fun setBackgroundInverted(inverted: Boolean): Boolean {
        isBackgroundInverted = inverted
        if (inverted) {
            // Black is fixed rather than themed; false restores the themed section background.
            setBackgroundColor(Color.BLACK)
        } else {
            setBackgroundColor(colorFromAttribute(context, R.attr.sectionBackground))
        }
        headerView?.setInverted(inverted)
        return inverted
    }

    fun hideTitle() {
        headerView?.setTitleVisible(false)
    }

    fun setSpecialHeader() {
        // The style is kept so updateHeader can pick the matching header view;
        // headerView?.setStyle applies it right away as well.
        headerStyle = HeaderStyle.SPECIAL
        headerView?.setStyle(headerStyle)
    }

    fun setProfileHeader() {
        headerStyle = HeaderStyle.PROFILE
        headerView?.setStyle(headerStyle)
    }

    fun setPlainHeader() {
        headerStyle = HeaderStyle.PLAIN
        headerView?.setStyle(headerStyle)
    }

    fun setFirstPageInFeed(firstPage: Boolean) {
        isFirstPageInFeed = firstPage
    }

    fun setHeaderBackground(color: Int) {
        headerView?.setBackgroundColor(color)
    }

    fun setAlwaysHideSeperator(hide: Boolean) {
        alwaysHideSeparator = hide
        headerView?.setSeparatorVisible(!hide)
    }

    /** Adds the view of the next item of the group; it takes the next area of the template. */
    fun addItemViewHolder(childViewHolder: ChildViewHolder) {
        itemViewHolders.add(childViewHolder)
        val view = childViewHolder.view
        (view.parent as? ViewGroup)?.removeView(view)
        addView(view)
    }

    /** The holders of the item views on this page, in template order. */
    fun getItemViewHolders(): List<ChildViewHolder> = itemViewHolders

    /** Adds a view that fills the whole content area (the no-content message, for one). */
    fun addContentView(view: View) {
        contentViews.add(view)
        (view.parent as? ViewGroup)?.removeView(view)
        addView(view)
    }

    /** Shows a full-page ad's view (an AdItemView) as the page's only item. */
    fun setAdItemView(adItemView: ChildViewHolder) {
        addItemViewHolder(adItemView)
    }

    /**
     * Puts the section toolbar into the header: one taken back from [viewPool] when there is
     * one, else a new one. Clicks on the title go to [mastheadClickListener], on the menu to
     * [onMenuItemClickListener] and on the up arrow to [onUpClickListener]; the up arrow is
     * hidden when the section was opened from another app. A subsection bar is shown under the
     * title when [subsections] are given.
     */
    fun updateHeader(
        mastheadClickListener: View.OnClickListener,
        onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
        onUpClickListener: View.OnClickListener,
        launchedFromOtherApp: Boolean,
        followButtonEnabled: Boolean,
        viewPool: ViewPool,
        subsections: List<ValidSectionLink>?,
        subsectionsBarState: ViewStateHolder.ParcelState?,
        onSubsectionSelected: ((ValidSectionLink) -> Unit)?
    ) {
        // Does nothing on pages whose group hides the header.
        val header = headerView ?: return
        // The toolbar comes from the header itself first, then from the pool, and is built new
        // only when neither has one.
        val toolbar = header.toolbar ?: viewPool.obtain(Toolbar::class.java) ?: Toolbar(context)
        // A reused toolbar may still hold another section's menu items, so the menu is emptied
        // before the follow item is considered.
        toolbar.menu.clear()
        toolbar.title = section.title
        toolbar.setOnClickListener(mastheadClickListener)
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        if (launchedFromOtherApp) {
            toolbar.navigationIcon = null
            toolbar.setNavigationOnClickListener(null)
        } else {
            toolbar.setNavigationIcon(R.drawable.icn_back_arrow_dense)
            toolbar.setNavigationOnClickListener(onUpClickListener)
        }
        // The follow item shows only when the caller enables it, the section can be followed and
        // isInUserToc is false.
        if (followButtonEnabled && section.isFollowable() && !section.isInUserToc()) {
            toolbar.menu.add(0, R.id.section_page_follow, 0, R.string.follow_button)
                .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        header.setToolbar(toolbar)
        header.setTitle(section.title)
        header.setOnClickListener(mastheadClickListener)
        when (headerStyle) {
            // A topic's own header: its follow button, its subsections bar and the switcher of them.
            HeaderStyle.SPECIAL -> header.setTypeHeader(TopicHeaderView(context).apply {
                // When there is a parent, the topic header shows the parent as the topic and this
                // section as its chosen subsection; without a parent, the section is the topic and
                // no subsection is passed.
                setItem(parentSection ?: section, section.takeIf { parentSection != null }, navFrom, subsections,
                        subsectionsBarState as? QuaraVanSection.ParcelState, onSubsectionSelected)
            })
            // Another user's profile: name, avatar, bio and followers.
            HeaderStyle.PROFILE -> header.setTypeHeader(ProfileHeaderViewHolder(header, SectionActionHandler(getActivity(), parentSection, section,
                    onSubsectionSelected, ViewModelProvider(getActivity())[SectionFeedViewModel::class.java], null, this, {}, navFrom,
                    SimilarItemsController(section) {})).also { it.bind(ProfileHeaderItem(), section) }.itemView)
            // A community: its header and the button to join it.
            HeaderStyle.PLAIN -> {
                header.setTypeHeader(GroupHeaderView(context).apply { bind(section) })
                header.setTypeHeader(GroupJoinButton(getActivity(), section, navFrom).joinButton)
            }
            // Only normal headers get the plain subsections bar; the other styles set their own
            // header view.
            HeaderStyle.NORMAL -> header.bindSubsections(subsections, section.remoteId, subsectionsBarState, onSubsectionSelected)
        }
        // The header's height may have changed, and the content top depends on it.
        requestLayout()
    }

    /**
     * Binds every item view to its item (the group's item in the same place): through bindItem,
     * and through bind for the views that take their item that way.
     */
    fun refreshItemViews() {
        val items = group.items
        for ((index, holder) in itemViewHolders.withIndex()) {
            // Some views can't tell their item before their first bind.
            val item = items.getOrNull(index) ?: runCatching { holder.item }.getOrNull() ?: continue
            holder.bindItem(parentSection, section, item)
            holder.bind(parentSection, section, item)
        }
    }

    /** Items in the group, for subclasses and trackers. */
    fun getItems(): List<FeedItem> = group.items

    /** Shows how long ago the section was updated, [time] being the update time in ms. */
    open fun updateTime(time: Long) {
        lastUpdateTime = time
        headerView?.setUpdatedTime(time)
    }

    /** Shows the current state of the section's items again. */
    open fun refreshContent() {
        refreshItemViews()
        // Reapplies the last time given to updateTime, but only when one was given.
        if (lastUpdateTime > 0) {
            headerView?.setUpdatedTime(lastUpdateTime)
        }
    }

    /** Whether the items on this page count as seen when the page is shown. */
    open fun allowsItemTracking(): Boolean = true

    /**
     * Draws the page's layout score and each area's index over the page, when [showScores] is on
     * (a debug aid for page templates).
     */
    open fun drawScores(canvas: Canvas, textPaint: Paint) {
        // The score sits at the bottom left, one text height above the bottom edge.
        canvas.drawText("score " + group.score, paddingLeft.toFloat(), height - textPaint.textSize, textPaint)
        for ((index, holder) in itemViewHolders.withIndex()) {
            val view = holder.view
            // Each label is inset one text size from its view's left edge and two from its top, so
            // #0 marks the view in template area 0.
            canvas.drawText("#$index", view.left + textPaint.textSize, view.top + textPaint.textSize * 2, textPaint)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Scores are drawn after the children, so they appear over every item, in red text 14dp
        // high.
        if (showScores) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.RED
            paint.textSize = resources.displayMetrics.density * 14
            drawScores(canvas, paint)
        }
    }

    /**
     * Any orientation other than landscape, undefined included, counts as portrait when template
     * areas are chosen.
     */
    private fun portrait() = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    /**
     * Full-bleed pages have no margin at all.
     */
    private fun margin(): Int = if (isFullBleed) 0 else resources.getDimensionPixelSize(R.dimen.section_padding)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The page always takes exactly the size it is offered, whatever the spec's mode.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val header = headerView
        var headerHeight = 0
        if (header != null && header.visibility != GONE) {
            // The header gets the full width and at most the page height; its measured height
            // decides where the content starts.
            header.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
            )
            headerHeight = header.measuredHeight
        }
        // contentTop puts the content at 0 on full-bleed or cover pages, at header height plus
        // margin with full margin, and otherwise right under the header.
        val top = contentTop(headerHeight)
        val margin = margin()
        // A worked case: width 1080, margin 32, header 150, height 1920, with neither full bleed
        // nor full margin, gives contentWidth 1016, top 150 and contentHeight 1920 - 150 - 32 =
        // 1738. coerceAtLeast keeps a page smaller than its margins from going negative.
        val contentWidth = (width - 2 * margin).coerceAtLeast(0)
        val contentHeight = (height - top - margin).coerceAtLeast(0)
        for (view in contentViews) {
            view.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
            )
        }
        val areas = group.template.getAreas(portrait())
        for ((index, holder) in itemViewHolders.withIndex()) {
            val area = areas.getOrNull(index)
            // Area sizes are fractions of the content rectangle: an area 0.5 wide and 0.25 tall
            // becomes 508 by 434 px in the case above, and a holder beyond the template's last
            // area gets the whole rectangle.
            val w = if (area == null) contentWidth else (area.getWidth(portrait()) * contentWidth).toInt()
            val h = if (area == null) contentHeight else (area.getHeight(portrait()) * contentHeight).toInt()
            holder.view.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            )
        }
    }

    /** The content starts under the header, or at the top when the header lies over it. */
    private fun contentTop(headerHeight: Int): Int =
        if (isFullBleed || magazineCoverPage) 0 else if (isFullMargin) headerHeight + margin() else headerHeight

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val header = headerView
        var headerHeight = 0
        if (header != null && header.visibility != GONE) {
            headerHeight = header.measuredHeight
        }
        // Works out the same rectangle as onMeasure, from the layout bounds instead of the spec,
        // so the areas land where they were sized.
        val top = contentTop(headerHeight)
        val margin = margin()
        val contentWidth = (r - l - 2 * margin).coerceAtLeast(0)
        val contentHeight = (b - t - top - margin).coerceAtLeast(0)
        for (view in contentViews) {
            // Content views sit at the content origin, and they were measured to fill the
            // rectangle exactly.
            view.layout(margin, top, margin + view.measuredWidth, top + view.measuredHeight)
        }
        val areas = group.template.getAreas(portrait())
        for ((index, holder) in itemViewHolders.withIndex()) {
            val area = areas.getOrNull(index)
            // Area positions are fractions too: an x of 0.5 in the case above starts at 32 + 508 =
            // 540.
            val x = margin + if (area == null) 0 else (area.getX(portrait()) * contentWidth).toInt()
            val y = top + if (area == null) 0 else (area.getY(portrait()) * contentHeight).toInt()
            val view = holder.view
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }
        if (header != null && header.visibility != GONE) {
            // The header is always laid out at the page's top edge across the full width, whether
            // the items start under it or at 0 beneath it.
            header.layout(0, 0, r - l, headerHeight)
        }
    }

    // The header is drawn last, so it stays above the items that lie under it.
    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int {
        // With 4 children and the header at index 0, drawing positions 0, 1, 2, 3 draw children 1,
        // 2, 3, 0, so the header goes last; if the header isn't a child, the order is left as it
        // is.
        val headerIndex = headerView?.let { indexOfChild(it) } ?: -1
        if (headerIndex < 0) return drawingPosition
        return when {
            drawingPosition == childCount - 1 -> headerIndex
            drawingPosition >= headerIndex -> drawingPosition + 1
            else -> drawingPosition
        }
    }

    /**
     * showScores is shared by all pages and read on every draw, so each page shows the scores from
     * its next redraw on.
     */
    companion object {
        /** Debug switch: draw each page's layout score over it. */
        @JvmStatic
        var showScores = false
    }
}
