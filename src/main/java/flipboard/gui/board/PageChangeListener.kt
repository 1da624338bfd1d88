/*
 * Forwards pager motion to the strip. While scrolling it passes the page and its fraction, and on
 * selection it sets the strip to the page with offset zero.
 */
package flipboard.gui.board

import androidx.viewpager.widget.ViewPager

/** Moves the title strip of [layout] along with the pages of its pager. */
class PageChangeListener(private val layout: SlidingTitleLayout) : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        layout.updateStrip(position, positionOffset)
    }

    override fun onPageSelected(position: Int) {
        layout.updateStrip(position, 0f)
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
