/*
 * A tablet post whose excerpt length depends on whether it is alone on its page.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/** A post on the tablet layout; a post alone on its page ("one up") shows a longer excerpt. */
class PostItemTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    private var oneUp = false

    /**
     * Read by the base bind: 8 lines when alone, otherwise 3.
     */
    override val excerptLines: Int
        get() = if (oneUp) 8 else 3

    fun setMustFullBleed(mustFullBleed: Boolean) {
        setIsFullBleed(mustFullBleed)
    }

    fun setOneUp(oneUp: Boolean) {
        this.oneUp = oneUp
        // Rebinds the current item so the new line count shows at once; with no item yet, nothing
        // happens.
        getItem()?.let { bindFeedItem(boundSection, it) }
    }
}
