/*
 * Builds a section page that shows a loading or no-content state instead of items. The superclass
 * receives a synthetic loading group with one placeholder item. The init block then fills the page
 * with an inflated no-content view bound to the section. Score drawing, time updates and content
 * refresh are empty, and item tracking is turned off.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import resources.R
import ui.colorFromAttribute

/**
 * A section page which displays a loading or no content state.
 */
class NoContentSectionView(
    context: Context, section: Section, parentSection: Section?,
    navFrom: String, hideHeader: Boolean = false
) : SectionPage(
    context,
    Group(
        null,
        SectionTemplates.singleItemTemplate,
        FeedItem("synthetic-client-unknown-item-type"),
        Group.GroupType.LOADING
    ).apply {
        /**
         * The flag is set on the group before the group reaches the superclass constructor.
         */
        this.hideHeader = hideHeader
    }, section, parentSection, null, navFrom
) {
    private lateinit var noContentView: NoContentView

    init {
        setBackgroundColor(colorFromAttribute(context, R.attr.sectionBackground))
        noContentView = View.inflate(context, R.layout.no_content_view, null) as NoContentView
        noContentView.setSection(section)
        addContentView(noContentView)
    }

    // Takes the no-content view out of its loading state through runOnMainThreadFunction.
    fun hideLoading() {
        FlipboardManager.instance.runOnMainThreadFunction {
            noContentView.setLoading(false)
        }
    }

    override fun drawScores(canvas: Canvas, textPaint: Paint) {
        // NOOP
    }

    override fun updateTime(time: Long) {}

    override fun refreshContent() {}

    override fun allowsItemTracking() = false
}
