/*
 * Shows one section page template full screen as debug text on the template background color. The
 * template comes in through the constructor, not through arguments, so the ValidFragment lint
 * check is suppressed.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.model.SectionPageTemplate
import res.R.color as ColorRes
import util.toDebugString

@SuppressLint("ValidFragment")
class PageTemplateFragment(private val template: SectionPageTemplate) : LifecycleFragment() {

    /**
     * Returns a single text view with no layout file involved.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FLStaticTextView {
        val context = inflater.context
        val fullscreenTemplateView = FLStaticTextView(context)
        fullscreenTemplateView.setBackgroundResource(ColorRes.template_background)
        fullscreenTemplateView.setText(toDebugString(template))
        return fullscreenTemplateView
    }
}
