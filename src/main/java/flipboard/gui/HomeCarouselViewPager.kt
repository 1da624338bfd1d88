/*
 * Extends ViewPager with a timed glide. smoothScrollToPosition drives the pager's fake drag from a
 * ValueAnimator, passing it the pixel change on each frame. When the animation ends, it closes the
 * drag, snaps to the exact page and runs the caller's callback. Only one glide is held in
 * scrollAnimator at a time. A new call, or detaching from the window, cancels the running glide,
 * which still goes through its end handling.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.viewpager.widget.ViewPager

/**
 * The home carousel's pager. Besides the usual paging it can glide to a page over a chosen time,
 * so a long jump (from the last page back to a newly added section) is shown as one slow scroll.
 */
class HomeCarouselViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private var scrollAnimator: ValueAnimator? = null

    /**
     * Scrolls to [position] over [durationMs] and then runs [onScrolled]. A position outside the
     * pages is ignored (and [onScrolled] not run); before the pager is laid out it jumps at once.
     */
    @JvmOverloads
    fun smoothScrollToPosition(position: Int, durationMs: Long, onScrolled: (() -> Unit)? = null) {
        // With no adapter the count is 0, so every position is ignored.
        val count = adapter?.count ?: 0
        if (position < 0 || position >= count) {
            return
        }
        // Cancelling fires the old animator's end handler, so the earlier glide settles on its
        // page and runs its callback before this one starts.
        scrollAnimator?.cancel()
        // This is the distance between two pages: the visible content width plus the margin.
        // Example: width 1080, no padding and margin 0 give 1080 px per page.
        val pageWidth = width - paddingLeft - paddingRight + pageMargin
        val pages = position - currentItem
        // The pager jumps straight to the page and still runs the callback in three cases: there
        // is no width yet, there is no move to make, or beginFakeDrag refuses because a drag is
        // already in progress.
        if (pageWidth <= 0 || pages == 0 || !beginFakeDrag()) {
            setCurrentItem(position, false)
            onScrolled?.invoke()
            return
        }
        // A fake drag moves the pages by pixels; dragging left shows the pages to the right.
        val distance = -pages * pageWidth.toFloat()
        // The animated value is a running total, so only the step since the last frame goes to
        // fakeDragBy. Example: from page 4 to page 1 at 1080 px, pages is -3 and the total runs
        // from 0 to 3240.
        var dragged = 0f
        scrollAnimator = ValueAnimator.ofFloat(0f, distance).apply {
            duration = durationMs
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animator ->
                val value = animator.animatedValue as Float
                // fakeDragBy throws when no fake drag is active, so steps are skipped once the
                // drag has ended.
                if (isFakeDragging) {
                    fakeDragBy(value - dragged)
                }
                dragged = value
            }
            addListener(object : AnimatorListenerAdapter() {
                private var finished = false

                override fun onAnimationEnd(animation: Animator) {
                    // Makes the end handling run at most once for this animator.
                    if (finished) return
                    finished = true
                    if (isFakeDragging) {
                        endFakeDrag()
                    }
                    scrollAnimator = null
                    // The drag ends near the page; settle exactly on it.
                    setCurrentItem(position, false)
                    onScrolled?.invoke()
                }
            })
            start()
        }
    }

    override fun onDetachedFromWindow() {
        // Ends a running glide through the same end handling, so the pager is left on the target
        // page.
        scrollAnimator?.cancel()
        super.onDetachedFromWindow()
    }
}
