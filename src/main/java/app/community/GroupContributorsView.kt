/*
 * Builds the group contributors panel: it inflates the layout, fills the title and a description
 * line from the section's sidebar metrics, and wires a two-tab pager of members and experts. When
 * the section has a join target, both lists load their first page at once. Later pages load when a
 * list's bottom is reached, using the page key kept from the last response. One AtomicBoolean per
 * list allows at most one request per list at a time; a callback that fires while a request is
 * running is dropped, not queued.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.R
import util.bindTo
import app.events.DefaultObserver
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.community.GroupMemberViewPager
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import util.StringFormatter
import util.ignoreErrors
import extensions.observeOnMain
import extensions.subscribeOnIo
import java.util.concurrent.atomic.AtomicBoolean

class GroupContributorsView(private val activity: FlipboardActivity, private val section: Section) {

    private companion object {
        /**
         * Page size sent with each members or experts request.
         */
        private const val CONTRIBUTORS_LIMIT = 50
    }

    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.community_group_contributors, null)
    private val titleView = contentView.findViewById<TextView>(R.id.community_group_contributors_title)
    private val descriptionView = contentView.findViewById<TextView>(R.id.community_group_contributors_description)
    private val tabLayout = contentView.findViewById<TabLayout>(R.id.community_group_contributors_tab)
    private val viewPager = contentView.findViewById<GroupMemberViewPager>(R.id.community_group_contributors_view_pager)
    private val adapter = ContributorsPagerAdapter(activity, section)
    private val membersLoading = AtomicBoolean(false)
    private val expertsLoading = AtomicBoolean(false)
    /**
     * Null until the first response arrives. A response with a null key leaves it null, which
     * stops the bottom listener from loading more.
     */
    private var membersPageKey: String? = null
    private var expertsPageKey: String? = null

    init {
        viewPager.setDisableSwipe(FlipboardManager.instance.isTablet)
        titleView.text = section.displayTitle
        section.sidebarGroupsAsync
            .subscribeOnIo()
            .map(MagazineSidebarFilter)
            .ignoreErrors()
            .bindTo(contentView)
            .observeOnMain()
            .doOnNext { sidebarGroups ->
                val magazineGroup = sidebarGroups.firstOrNull {
                    // Takes the first group that has a metrics list, even an empty one.
                    it.metrics != null
                }
                // Falls back to 0 when there is no such group, no contributors entry or no raw
                // value.
                val members = magazineGroup?.metrics?.firstOrNull {
                    it.type == "contributors"
                }?.raw ?: 0
                // With a count of 12 this gives the formatted people string for 12, the separator,
                // then the author description; with 0 it gives only the author description.
                descriptionView.text = buildString {
                    if (members > 0) {
                        append(StringFormatter.format(activity.resources.getString(R.string.group_magazine_people_you_follow), members))
                        append(activity.resources.getString(R.string.inline_activity_separator))
                    }
                    append(section.meta.authorDescription)
                }
            }.subscribeWith(DefaultObserver())
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        val groupJoinTarget = section.meta.joinTarget
        if (groupJoinTarget != null) {
            // The first pages load with the initial null keys.
            loadMembers(groupJoinTarget, membersPageKey)
            loadExperts(groupJoinTarget, expertsPageKey)
            // Registered after the first requests start; reaching the bottom while that request is
            // still running is ignored because of the loading flag.
            adapter.setExpertsBottomListener {
                expertsPageKey?.let {  pageKey ->
                    loadExperts(groupJoinTarget, pageKey)
                }
            }
            adapter.setMembersBottomListener {
                membersPageKey?.let { pageKey ->
                    loadMembers(groupJoinTarget, pageKey)
                }
            }
        }
    }

    private fun loadExperts(groupJoinTarget: String, pageKey: String?) {
        // Sets the flag only when it was clear, so only one experts request is in flight.
        if (expertsLoading.compareAndSet(false, true)) {
            FlipboardManager.instance.flapClient.contributorsApi.experts(groupJoinTarget, CONTRIBUTORS_LIMIT, pageKey)
                .ignoreErrors()
                .bindTo(contentView)
                .observeOnMain()
                .doOnNext { contributors ->
                    adapter.setExperts(contributors.contributors)
                    // Stores the response's key so the next bottom-reached load sends it.
                    expertsPageKey = contributors.pageKey
                }.doFinally {
                    // doFinally runs on completion, error or disposal, so a failed or cancelled
                    // request does not block later loads.
                    expertsLoading.set(false)
                }.subscribeWith(DefaultObserver())
        }
    }

    private fun loadMembers(groupJoinTarget: String, pageKey: String?) {
        // Same guard and flow as loadExperts, using the members adapter, flag and key.
        if (membersLoading.compareAndSet(false, true)) {
            FlipboardManager.instance.flapClient.contributorsApi.members(groupJoinTarget, CONTRIBUTORS_LIMIT, pageKey)
                .ignoreErrors()
                .bindTo(contentView)
                .observeOnMain()
                .doOnNext { contributors ->
                    adapter.setMembers(contributors.contributors)
                    membersPageKey = contributors.pageKey
                }.doFinally {
                    membersLoading.set(false)
                }.subscribeWith(DefaultObserver())
        }
    }

    // Keeps the magazine groups that are shown in the sidebar and have items.
    private object MagazineSidebarFilter : Function1<List<SidebarGroup>, List<SidebarGroup>> {
        override fun invoke(list: List<SidebarGroup>): List<SidebarGroup> {
            return list.filter {
                it.usageType == "magazines" && it.renderHints.any { renderHint -> renderHint.type == "sidebar" } && it.items != null
            }
        }
    }

}
