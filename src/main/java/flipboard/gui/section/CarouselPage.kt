package flipboard.gui.section

/** A page of a carousel (a storyboard) that reacts to becoming the page on screen. */
interface CarouselPage {
    /** The page became the one shown ([active]) or was swiped away. */
    fun setCarouselPageActive(active: Boolean)
}
