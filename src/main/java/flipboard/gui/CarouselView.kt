/*
 * A ViewPager of item pages, with a header bar and a swipe hint laid over it. The inner
 * PagerAdapter asks the ViewAdapter for each page view and passes it a pooled view of the same
 * type. It tags each view with its type, tracks made views by position, and pools views by type
 * when their pages are destroyed. setItems and refresh empty the pools and, through POSITION_NONE,
 * make every page again. The view adapter must be set before pages are made, because instantiation
 * throws without one.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R

/**
 * Pages swiped sideways (a storyboard), under a header that names what is shown. The pages are
 * made by a [ViewAdapter] from the items given to [setItems]; views of pages swiped away are kept
 * by type and handed back to the adapter to reuse.
 */
class CarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** Makes the page views of a carousel of items of type [T]. */
    interface ViewAdapter<T> {
        /** The kind of view [item] at [index] needs; views are only reused for items of the same kind. */
        fun getItemViewType(item: T, index: Int): Int

        /**
         * The view of [item] at [index], made anew or from [convertView] (a view of the same type
         * no longer shown, or null), to be added to [parent].
         */
        fun createItemView(item: T, index: Int, convertView: View?, parent: ViewGroup): View
    }

    /**
     * Used to turn dp into px for the header height and padding; for example, at density 3 the
     * header is 168px.
     */
    private val density = resources.displayMetrics.density

    /** The height (px) of the header the pages must leave room for at their top. */
    val headerHeight: Int = (56 * density).toInt()

    /**
     * Added first in init, so the header and hint draw above the pages.
     */
    private val viewPager = ViewPager(context)
    private val header = LinearLayout(context)
    private val titleView = TextView(context)
    private val sponsoredView = TextView(context)
    private val arrowHint = TextView(context)

    /**
     * A copy of the list given to setItems, so later changes to the caller's list do not change
     * the page count under the pager.
     */
    private var items: List<Any?> = emptyList()
    private var viewAdapter: ViewAdapter<Any?>? = null
    /**
     * Kept so the previous listener can be removed and so setItems can report the first selection
     * to it.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    /** The views of the pages now made, by position. */
    private val liveViews = SparseArray<View>()
    /** Views of pages swiped away, by view type, for reuse. */
    private val recycled = HashMap<Int, ArrayDeque<View>>()

    private val pagerAdapter = object : PagerAdapter() {
        override fun getCount(): Int = items.size

        override fun isViewFromObject(view: View, any: Any): Boolean = view === any

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val adapter = viewAdapter ?: throw IllegalStateException("no view adapter set")
            val item = items[position]
            val type = adapter.getItemViewType(item, position)
            // A pooled view is handed out once; when none of this type is pooled the adapter gets
            // null and makes a new one.
            val convertView = recycled[type]?.removeFirstOrNull()
            val view = adapter.createItemView(item, position, convertView, container)
            // The type is stored on the view so destroyItem can pool it under the same type.
            view.setTag(R.id.carousel_view, type)
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view)
            liveViews.put(position, view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            val view = any as View
            container.removeView(view)
            // Removed only if still the same view, so a view already made again at this position
            // after a refresh is not lost.
            if (liveViews.get(position) === view) liveViews.remove(position)
            // Views without an Int type tag are not pooled.
            val type = view.getTag(R.id.carousel_view) as? Int ?: return
            recycled.getOrPut(type) { ArrayDeque() }.addLast(view)
        }

        // Every page is made again after refresh, so views show the current state of their items.
        override fun getItemPosition(any: Any): Int = POSITION_NONE
    }

    init {
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        val padding = (16 * density).toInt()
        header.setPadding(padding, 0, padding, 0)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        titleView.maxLines = 1
        titleView.ellipsize = android.text.TextUtils.TruncateAt.END
        // Width 0 with weight 1 gives the title all space left after the sponsored label.
        header.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        sponsoredView.setText(R.string.carousel_sponsored_label)
        sponsoredView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        sponsoredView.visibility = View.GONE
        header.addView(sponsoredView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        arrowHint.text = context.getString(R.string.carousel_swipe_hint) + " \u203A"
        arrowHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        arrowHint.setTextColor(Color.WHITE)
        // The literal is a Long because it exceeds Int.MAX_VALUE; toInt keeps its 32 bits as the
        // ARGB color.
        arrowHint.setBackgroundColor(0x99000000.toInt())
        arrowHint.setPadding(padding / 2, padding / 4, padding / 2, padding / 4)
        arrowHint.visibility = View.GONE

        viewPager.adapter = pagerAdapter
        // One page is kept made on each side; pages further off are destroyed and pooled, so
        // getViewAt returns null for them.
        viewPager.offscreenPageLimit = 1
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Laid over the top of the pages, which is why pages must leave headerHeight free.
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP))
        addView(arrowHint, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
    }

    /** Sets what makes the page views; must be set before [setItems]. */
    @Suppress("UNCHECKED_CAST")
    fun <T> setViewAdapter(adapter: ViewAdapter<T>) {
        // Stored erased to Any?; the adapter receives whatever items setItems was given, so both
        // calls must use the same T.
        viewAdapter = adapter as ViewAdapter<Any?>
    }

    /** Tells [listener] (and only it) about page scrolls and selections. */
    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        // Removing the previous listener keeps exactly one attached.
        pageChangeListener?.let { viewPager.removeOnPageChangeListener(it) }
        pageChangeListener = listener
        viewPager.addOnPageChangeListener(listener)
    }

    /** Shows [newItems], one page each, from the first. */
    fun <T> setItems(newItems: List<T>) {
        items = newItems.toList()
        // Views made for the old items are dropped from both maps, so they are not handed out for
        // the new items.
        liveViews.clear()
        recycled.clear()
        // Every existing page is destroyed and made again, because getItemPosition always answers
        // POSITION_NONE.
        pagerAdapter.notifyDataSetChanged()
        viewPager.setCurrentItem(0, false)
        // The pager reports no selection for the first page, so it is reported here.
        post { pageChangeListener?.onPageSelected(viewPager.currentItem) }
    }

    /** The number of pages. */
    val viewCount: Int
        get() = items.size

    /** The view of the page at [index]; null while that page is not made (far off screen). */
    fun getViewAt(index: Int): View? = liveViews.get(index)

    /** Shows the title of [item] (else of [section]) in the header. */
    fun bindItem(section: Section, item: FeedItem) {
        // A null or blank item title falls back to the section title. The sponsored label is
        // hidden on every bind, so markAsAd must come after bindItem.
        titleView.text = item.title?.takeIf { it.isNotBlank() } ?: section.title
        sponsoredView.visibility = View.GONE
    }

    /** Marks the carousel as an ad: the header says it is sponsored. */
    fun markAsAd() {
        sponsoredView.visibility = View.VISIBLE
    }

    /** Shows, for a few seconds, the hint that there are more pages to swipe to. */
    fun showArrowHint() {
        arrowHint.alpha = 1f
        arrowHint.visibility = View.VISIBLE
        // Cancels a running fade and its end action, so a repeated call restarts the full delay
        // and the hint is not hidden early.
        arrowHint.animate().cancel()
        // The hint stays fully visible for 2500ms, fades over 300ms, and is then set to GONE.
        arrowHint.animate().alpha(0f).setStartDelay(ARROW_HINT_MILLIS).setDuration(300L)
            .withEndAction { arrowHint.visibility = View.GONE }
            .start()
    }

    /**
     * Makes the page views again from their items (after the user flagged an item...); with
     * [keepPosition] the page shown stays, else the first page is shown.
     */
    fun refresh(keepPosition: Boolean) {
        val position = viewPager.currentItem
        liveViews.clear()
        recycled.clear()
        pagerAdapter.notifyDataSetChanged()
        // A pager already at page 0 needs no move.
        if (!keepPosition && position != 0) {
            viewPager.setCurrentItem(0, false)
        }
    }

    private companion object {
        const val ARROW_HINT_MILLIS = 2500L
    }
}
