/*
 * Shows a horizontal row of an item's similar stories below an optional child view added through
 * setChildView. bind stores the section and item, builds a StoryRoundupAdapter from the similar
 * items and attaches it to the inflated RecyclerView. onMeasure sizes the recycler first and gives
 * the child the remaining height, while onLayout stacks the child and then the recycler, recording
 * bounds that onInterceptTouchEvent uses to let touches reach the recycler.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.StoryRoundupAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R
import flipboard.gui.section.item.OffsetAware
import app.ads2.ActivityContextHelper

class SimilarItemsView(context: Context) : MarginViewGroup(context), ChildViewHolder, OffsetAware {

    private val recyclerViewDelegate = bindView<RecyclerView>(this, R.id.recycler_view)
    private val recyclerView by recyclerViewDelegate
    private var childView: ChildViewHolder? = null

    lateinit var feedItem: FeedItem
    lateinit var section: Section
    var adapter: StoryRoundupAdapter? = null
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    /**
     * Set in onLayout and read by onInterceptTouchEvent.
     */
    private var recyclerTop: Int = 0
    private var recyclerLeft: Int = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.similar_items_view, this)
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): SimilarItemsView = this

    /**
     * Reports the change to the ActivityContextHelper for this view and returns the requested
     * state unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            ActivityContextHelper.from(this).onItemActivated(false, false)
        } else {
            ActivityContextHelper.from(this).onItemDeactivated()
        }
        return active
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        feedItem = item
        // A null similar-items list gives an empty adapter instead of a failure.
        val similarItems = item.similarItems ?: emptyList()
        adapter = StoryRoundupAdapter(context, section, similarItems)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val spacingItemDecoration = SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.spacing_16))
        // Each bind creates a new decoration, so one is added only when none of this type is
        // present; otherwise rebinding a reused view would stack spacing.
        if ((0 until recyclerView.itemDecorationCount).none { recyclerView.getItemDecorationAt(it) is SpacingItemDecoration }) {
            recyclerView.addItemDecoration(spacingItemDecoration)
        }
        recyclerView.adapter = adapter
    }


    override fun canScroll(offset: Int): Boolean {
        return false
    }

    override fun isDismissable() = false

    // Touches inside the recycler area are left to the RecyclerView.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Events at or right of recyclerLeft and at or below recyclerTop are not intercepted; all
        // others fall through to the default handling.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.x >= recyclerLeft && ev.y >= recyclerTop) {
            return false
        }
        if (ev.actionMasked == MotionEvent.ACTION_MOVE && ev.x >= recyclerLeft && ev.y >= recyclerTop) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val s = paddingLeft
        val reservedWidth = (right - left) - paddingRight
        // The value returned for the child view becomes the recycler's top, so the recycler is
        // placed directly beneath the child.
        val childBottom = MarginViewGroup.layoutChildAtTop(childView?.view, paddingTop, s, reservedWidth, 17)
        MarginViewGroup.layoutChildAtTop(recyclerView, childBottom, s, reservedWidth, 17)

        // Example: a bottom of 900 and a measured recycler height of 300 give a recyclerTop of
        // 600.
        recyclerTop = (bottom - recyclerView.measuredHeight)
        recyclerLeft = left
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)

        // The recycler is measured first; the child then gets exactly the leftover height, so a
        // height of 800 and a recycler outer height of 300 leave 500.
        measureChildNoMargins(recyclerView, widthMeasureSpec, heightMeasureSpec)
        val contentHeight = height - MarginViewGroup.getOuterHeight(recyclerView)
        measureChildNoMargins(
                childView?.view,
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY))
    }


    fun setChildView(childViewHolder: ChildViewHolder) {
        this.childView = childViewHolder
        addView(childViewHolder.view)
    }

    class SpacingItemDecoration(
        private val horizontalSpace: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Both sides get the space, so two adjacent items end up twice horizontalSpace apart.
            outRect.right = horizontalSpace
            outRect.left = horizontalSpace
        }
    }
}
