/*
 * Shows an ad as a section page. On creation it hides the page header and marks the page as an
 * image page, and it draws no scores.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import flipboard.model.Ad
import flipboard.service.Section

class AdPage(context: Context, group: Group, section: Section, parentSection: Section?, navFrom: String, val ad: Ad) : SectionPage(context, group, section, parentSection, null, navFrom) {

    init {
        val headerView = headerView
        headerView?.visibility = View.GONE
        setImagePage(true)
    }

    /**
     * Left empty so no score text is painted over the ad.
     */
    override fun drawScores(canvas: Canvas, textPaint: Paint) {}
}
