package flipboard.gui.board

import flipboard.model.Image

/** The elements of a [SlidingTitleLayout] before any are set: none. */
class EmptyElementSource : SlidingTitleLayout.ElementSource {
    override fun getCount2(): Int = 0

    override fun isHidden(position: Int): Boolean = true

    override fun getTitle(position: Int): CharSequence = throw IndexOutOfBoundsException("No element at $position")

    override fun getImage(position: Int): Image? = null

    override fun getSecondaryImage(position: Int): Image? = null

    override fun isLarge(position: Int): Boolean = false
}
