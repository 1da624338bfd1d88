/*
 * A ViewPager that turns section pages and turns the pager's raw scroll callbacks into flip
 * events. When a scroll leaves idle, the page the pager last rested on becomes the flip's start
 * page. Each scroll is then reported as progress between that start page and its neighbour, and
 * each selection is tagged by whether a finger drove the flip. Listener lists are copied before
 * they are notified. The pager can also stop its parent from taking touches once it is past the
 * first page.
 */
package flipboard.flip

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager

/**
 * The pager that section pages are turned in. Its adapter builds each page and hands it over with
 * [addPage].
 */
class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    /**
     * Adds [page] to the pager. A page that [clipsContent] keeps its items inside its bounds;
     * the home carousel's stacked page lets its overlay reach past them.
     */
    fun addPage(page: View, clipsContent: Boolean) {
        (page.parent as? ViewGroup)?.let { if (it !== this) it.removeView(page) }
        // Only a ViewGroup has child clipping, so for a plain view the clipsContent flag has no
        // effect.
        if (page is ViewGroup) {
            page.clipChildren = clipsContent
            page.clipToPadding = clipsContent
        }
        // A page that is already a child of this pager is not added again, so calling this twice
        // with the same page keeps one copy.
        if (page.parent == null) {
            addView(page)
        }
    }

    /**
     * Listeners of the flip between two neighbouring pages: (percent, newIndex, oldIndex), where
     * percent is the position between the lower and the higher of the two pages (0 at the lower,
     * 1 at the higher) and oldIndex is the page the flip started from.
     */
    private val flipProgressListeners = mutableListOf<(Float, Int, Int) -> Unit>()
    /** Listeners of the selected page: (newIndex, programmatic). */
    private val pageSelectedListeners = mutableListOf<(Int, Boolean) -> Unit>()
    /**
     * Set by setBlockParentTouchesAfterFirstPage and read on each ACTION_DOWN in
     * onInterceptTouchEvent.
     */
    private var blockParentTouchesAfterFirstPage = false
    /** The page the current flip started from. */
    private var flipStartIndex = 0
    /** The page last shown at rest. */
    private var settledIndex = 0
    /** Whether the user's finger moved the current flip (false for a flip set from code). */
    private var flipDraggedByUser = false
    /**
     * Mirrors the pager's scroll state; onPageScrolled ignores moves while this is idle.
     */
    private var flipScrollState = SCROLL_STATE_IDLE

    init {
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // A page fully shown is where the next flip starts from.
                if (positionOffset == 0f) {
                    settledIndex = position
                }
                // A page set from code without a flip moves while idle: no flip to report.
                if (flipProgressListeners.isEmpty() || flipScrollState == SCROLL_STATE_IDLE) return
                // Example: a flip from page 2 dragged halfway toward page 3 gives position 2 and
                // offset 0.5, so value 2.5 >= base 2, newIndex 3 and percent 0.5. Toward page 1
                // the pager reports position 1 and offset 0.7, so value 1.7 < 2, newIndex 1 and
                // percent 0.7. coerceIn holds percent in 0..1 when a fling passes the neighbour.
                val value = position + positionOffset
                val base = flipStartIndex
                val newIndex: Int
                val percent: Float
                if (value >= base) {
                    newIndex = base + 1
                    percent = (value - base).coerceIn(0f, 1f)
                } else {
                    newIndex = base - 1
                    percent = (value - newIndex).coerceIn(0f, 1f)
                }
                // Copied, so a listener may remove itself while being told.
                flipProgressListeners.toList().forEach { it(percent, newIndex, base) }
            }

            override fun onPageSelected(position: Int) {
                // flipDraggedByUser is set on DRAGGING and cleared only at IDLE, so a selection
                // made while a dragged flip settles counts as the user's. A smooth setCurrentItem
                // only goes through SETTLING, so its selection counts as programmatic.
                val programmatic = !flipDraggedByUser
                pageSelectedListeners.toList().forEach { it(position, programmatic) }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // The start page is taken only when leaving idle, so it stays fixed through drag
                // and settle even if settledIndex changes when the offset touches 0 mid-flip.
                if (flipScrollState == SCROLL_STATE_IDLE && state != SCROLL_STATE_IDLE) {
                    flipStartIndex = settledIndex
                }
                flipScrollState = state
                when (state) {
                    SCROLL_STATE_DRAGGING -> flipDraggedByUser = true
                    SCROLL_STATE_IDLE -> {
                        flipDraggedByUser = false
                        // At rest the current item is the settled page, even if no onPageScrolled
                        // with offset 0 arrived.
                        settledIndex = currentItem
                    }
                }
            }
        })
    }

    fun addFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.add(listener)
    }

    fun removeFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.remove(listener)
    }

    fun addPageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners.add(listener)
    }

    fun removePageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners.remove(listener)
    }

    /** Past the first page, touches stay with this pager and are never taken by its parent. */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouchesAfterFirstPage = block
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Checked only on ACTION_DOWN, because the disallow request holds for one gesture and must
        // be made again for each one; on page 0 the parent may still take the gesture.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && blockParentTouchesAfterFirstPage && currentItem > 0) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        // The pager's own decision to intercept is unchanged.
        return super.onInterceptTouchEvent(ev)
    }
}
