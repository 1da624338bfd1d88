/*
 * Abstract ConstraintLayout base for item tiles that holds an optional feed item and suggested
 * section plus late-bound image, title and two subtitle views, which subclasses must assign before
 * anything reads them.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

abstract class BaseItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ConstraintLayout(context, attrs, defStyle) {

    var tileItem: FeedItem? = null
    var suggestedSection: Section? = null

    lateinit var imageView: FLMediaView
    lateinit var titleView: TextView
    lateinit var primarySubTitleView: TextView
    lateinit var secondarySubTitleView: TextView

    /**
     * Each instance starts with wrap-width, match-height params and the cell drawable;
     * clipToOutline clips children to the background's outline whenever that drawable provides
     * one.
     */
    init {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        background = AppCompatResources.getDrawable(context, R.drawable.cell)
        clipToOutline = true
    }
}
