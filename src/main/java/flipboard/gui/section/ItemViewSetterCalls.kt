/*
 * Gives plain setter functions for properties of several item views, so page builders can
 * configure them with calls. Each one just assigns its property, except the MRAID one, which turns
 * a flag into a background colour.
 */
package flipboard.gui.section

import android.graphics.Color
import flipboard.gui.section.item.HeroItemView
import flipboard.gui.section.item.MraidItemView
import flipboard.gui.section.item.PublisherAdItemView
import flipboard.gui.section.item.SimilarItemsView
import flipboard.gui.section.item.StoryboardCarouselView

// Setter-call forms of item view properties, for the page builders that set them with calls.

/** Marks a reused publisher ad view as shown on a flipped page (or not). */
fun PublisherAdItemView.setFlipping(flipping: Boolean) {
    this.flipping = flipping
}

fun StoryboardCarouselView.setSectionViewUsageTracker(tracker: SectionViewUsageTracker?) {
    sectionViewUsageTracker = tracker
}

fun SimilarItemsView.setSectionViewUsageTracker(tracker: SectionViewUsageTracker?) {
    sectionViewUsageTracker = tracker
}

fun HeroItemView.setHomeCarouselCover(cover: Boolean) {
    homeCarouselCover = cover
}

/**
 * Gives an MRAID ad that shares its page with other items a light background of its own, so it
 * stands apart from them; false takes it away again.
 */
fun MraidItemView.setLightBackground(light: Boolean) {
    // Transparent lets whatever lies behind the ad show through again.
    setBackgroundColor(if (light) Color.WHITE else Color.TRANSPARENT)
}
