/*
 * Renders a group header as a FrameLayout with a title, author description, background image and
 * metric bar. bind fills the texts and image right away. It then loads sidebar groups on the IO
 * thread and shows the metrics of the first filtered magazine group that has any. Tapping the
 * contributors metric opens the members sheet, but only for signed-in users.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.R
import app.ads2.ImageManager
import app.ads2.activityOf
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.board.showMembersSheet
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import extensions.bindText
import util.contextColor
import extensions.observeOnMain
import extensions.subscribeOnIo

class GroupHeaderView(context: Context) : FrameLayout(context) {

    private val titleTextView: TextView by bindView(R.id.community_group_header_title)
    private val subtitleTextView: TextView by bindView(R.id.community_group_header_subtitle)
    private val backgroundImageView: FLMediaView by bindView(R.id.community_group_header_background)
    private val metricBar: MetricBar by bindView(R.id.community_group_header_metric_bar)

    init {
        // Attaches the layout to this view; the bound properties are first read after this call.
        LayoutInflater.from(context).inflate(R.layout.community_group_header, this)
        (titleTextView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = if (FlipboardManager.instance.isTablet) {
            resources.getDimensionPixelOffset(R.dimen.screen_edge_margin)
        } else {
            0
        }
        // Both colors are the same, so a selected metric's text color does not differ from an
        // unselected one.
        metricBar.setSelectedTextColor(context.contextColor(R.color.text_black))
        metricBar.setUnselectedTextColor(context.contextColor(R.color.text_black))
    }

    fun bind(section: Section) {
        titleTextView.bindText(section.displayTitle)
        subtitleTextView.bindText(section.meta.authorDescription)
        section.getImageUrl()?.let { imageUrl ->
            ImageManager.newBuilder(context)
                .load(imageUrl)
                .into(backgroundImageView)
        }

        section.sidebarGroupsAsync
            .subscribeOnIo()
            .map(MagazineSidebarHeaderFilter)
            .observeOnMain()
            .doOnNext { sidebarGroups ->
                val magazineGroup = sidebarGroups.firstOrNull {
                    // Unlike the contributors panel, this check also skips groups whose metric
                    // list is empty.
                    it.metrics.isNullOrEmpty().not()
                }
                if (magazineGroup != null) {
                    // The predicate above proved metrics non-empty, so the assertion holds; the
                    // second argument returns false for every string.
                    metricBar.setMetrics(magazineGroup.metrics!!, AlwaysFalseStringFunction)
                }
            }.subscribe()
        metricBar.setOnMetricClickListener { type ->
            val user = FlipboardManager.instance.user
            // Anonymous users and taps on any other metric type do nothing.
            if (user.isAnonymous.not() && type == "contributors") {
                activityOf().showMembersSheet(section, "layout")
            }
        }
    }

    private object AlwaysFalseStringFunction : Function1<String, Boolean> {

        override fun invoke(p1: String): Boolean = false
    }

    // Keeps the magazine groups that are shown in the sidebar and have items.
    private object MagazineSidebarHeaderFilter : Function1<List<SidebarGroup>, List<SidebarGroup>> {
        override fun invoke(list: List<SidebarGroup>): List<SidebarGroup> {
            return list.filter {
                it.usageType == "magazines" && it.renderHints.any { renderHint -> renderHint.type == "sidebar" } && it.items != null
            }
        }
    }

}
