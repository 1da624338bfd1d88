/*
 * Shows a profile header and a metric bar for a section, sending follower and metric taps to the
 * action handler as profile actions. bind fills the header at once and shows a placeholder metric.
 * It then listens to the section's sidebar groups, and the first group with metrics replaces the
 * placeholder with up to four non-follower metrics and writes the follower count into the header.
 */
package app.feed.actionbar

import android.view.LayoutInflater
import android.view.ViewGroup
import app.ads2.SectionActionHandler
import app.ads2.with
import rx.ObserverAdapter
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.service.Section
import res.R.id as IdRes
import res.R.layout as LayoutRes
import res.R.string as StringRes
import util.StringFormatter

class ProfileHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.feed_header_profile, parent, false)), ActivePageRecyclerViewWrapper.ActivePageHolder {
    private val profileHeader = itemView.findViewById<ProfileHeaderView>(IdRes.feed_header_profile_header)
    private val metricBar = itemView.findViewById<MetricBar>(IdRes.feed_header_profile_metric_bar)

    init {
        // A followers tap sends the same "follower" key that the metric list uses for its follower
        // entry.
        profileHeader.setOnFollowersClickListener { actionHandler.onProfileAction("follower") }
        metricBar.setOnMetricClickListener { metricType ->
            actionHandler.onProfileAction(metricType)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        profileHeader.bindSection(section)
        // The "placeholder" metric holds the bar until metrics arrive; if no group has metrics, it
        // is never removed.
        metricBar.addMetric(Metric("placeholder", "", 0, ""))
        section.sidebarGroupsAsync
                .doOnNext { sidebarGroups ->
                    val metrics = sidebarGroups.firstOrNull { it.metrics != null }
                    metrics?.let {
                        val filteredMetrics = it.metrics
                                .asSequence()
                                .filter { metric ->
                                    if (metric.type == "follower") {
                                        val followerCount =
                                                itemView.resources.getString(StringRes.followers_count_format)
                                        profileHeader.setFollowersCount(StringFormatter.format(followerCount, metric.value))
                                    }

                                    metric.type != "follower"
                                }
                                .take(4)
                                .toList()

                        metricBar.removeMetric("placeholder")
                        // The lambda returns true only for "articles", which is then also
                        // selected.
                        metricBar.setMetrics(filteredMetrics) { metricType ->
                            "articles" == metricType
                        }
                        metricBar.setSelectedMetric("articles")
                    }
                }.with(itemView).subscribe(ObserverAdapter())
    }
}
