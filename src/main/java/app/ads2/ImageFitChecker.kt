package app.ads2

import com.flipboard.data.models.ValidImage
import feed.ItemWrapper
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import kotlin.math.abs

object ImageFitChecker {
    /**
     * Decides whether [image] should render full-bleed in [parentWidth] × [parentHeight].
     * NSFW items never do. Otherwise the image, scaled up 2.5x, must cover the parent in both
     * dimensions and its aspect ratio must be close to the parent's.
     */
    fun isFullBleedImage(
        item: ItemWrapper<FeedItem>,
        image: ValidImage?,
        parentWidth: Int,
        parentHeight: Int
    ): Boolean {
        if (item.wrapped.nsfw > 0) return false
        val current = image ?: return false
        if (!current.hasDimensions) return false
        // The 2.5 factor lets an image as small as 40% of the parent pass. For example, a 400-wide
        // image against a 1000-wide parent gives 400 × 2.5 = 1000, which is not less than 1000, so
        // it passes.
        if (current.width * 2.5f < parentWidth) return false
        if (current.height * 2.5f < parentHeight) return false
        // A zero parentHeight makes the ratio infinite or NaN, and the comparison then returns
        // false.
        val parentRatio = parentWidth.toFloat() / parentHeight.toFloat()
        return abs(current.aspectRatio - parentRatio) <
            ConfigSettingStore.getSetting().imageMaxFullBleedRatioDifference
    }
}
