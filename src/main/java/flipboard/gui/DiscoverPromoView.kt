/*
 * Inflates the promo layout into this frame and shows the title without its HTML markup. The first
 * markup span in that title sets the underline range on the title view. The continue button is
 * bound to its view by id.
 */
package flipboard.gui

import android.content.Context
import android.text.Html
import android.text.Spanned
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import res.R

class DiscoverPromoView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val continueButton: IconButton by bindView<View, IconButton>(this, R.id.continue_button)

    init {
        inflate(context, R.layout.discover_promo, this)
        val titleView : FLPartialUnderlineTextView = findViewById(R.id.promo_title)
        val titleStr : String = context.getString(R.string.discover_promo_title)
        val spanned : Spanned = Html.fromHtml(titleStr)
        titleView.text = spanned.toString()
        // Span offsets refer to the stripped text shown in titleView, so the underline covers the
        // displayed characters. For example, "Go <u>far</u>" shows "Go far" with a span from 3 to
        // 6.
        val spans : Array<out Any> = spanned.getSpans(0, titleStr.length, Any::class.java)
        if (spans.isNotEmpty()) {
            val start : Int = spanned.getSpanStart(spans[0])
            val end : Int = spanned.getSpanEnd(spans[0])
            // An offset of -1 means the span is not attached, so the underline bounds are left
            // unchanged.
            if (start != -1 && end != -1) {
                titleView.setUnderlineLowerBound(start)
                titleView.setUnderlineUpperBound(end)
            }
        }
    }
}
