/*
 * Shows a post as text only, with the number set through setNumber as the label line above the
 * title.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** A post in a numbered section (a top list): the post with its place in the list over the title. */
class PostItemEnumeratedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    private var number = 0

    override val showsImage: Boolean
        get() = false

    /** The post's place in the section, counted from 1. */
    fun setNumber(number: Int) {
        this.number = number
        setLabel(number.toString())
    }
}
