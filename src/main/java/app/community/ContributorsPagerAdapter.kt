/*
 * Supplies a two-page pager: members at position 0 and experts at any other position. Each page is
 * a vertical RecyclerView with its own ContributorAdapter for the same section. The host passes
 * pages of contributors through setMembers and setExperts, and registers bottom-reached callbacks
 * on each adapter. The two lists are built once and handed back whenever the pager instantiates a
 * page.
 */
package app.community

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.R
import app.ads2.activityOf
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.service.Section

class ContributorsPagerAdapter(private val activity: FlipboardActivity, private val section: Section) : PagerAdapter() {

    companion object {}

    override fun getCount(): Int = 2

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key object.
        return view === obj
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) {
            activity.resources.getString(R.string.community_group_all_members)
        } else {
            activity.resources.getString(R.string.community_group_experts)
        }
    }

    /**
     * These adapters are declared before the lists below because property initializers run in
     * order and each list reads its adapter.
     */
    private val membersAdapter = ContributorAdapter(activity, "members", section)
    private val expertsAdapter = ContributorAdapter(activity, "experts", section)
    private val membersList = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activityOf(), RecyclerView.VERTICAL, false)
        adapter = membersAdapter
    }

    private val expertsList = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activityOf(), LinearLayoutManager.VERTICAL, false)
        adapter = expertsAdapter
    }

    fun setMembers(members: List<Commentary>) {
        membersAdapter.addContributors(members)
    }

    fun setExperts(experts: List<Commentary>) {
        expertsAdapter.addContributors(experts)
    }

    fun setExpertsBottomListener(onExpertsBottomReached: () -> Unit) {
        expertsAdapter.setLoadMoreListener(onExpertsBottomReached)
    }

    fun setMembersBottomListener(onMembersBottomReached: () -> Unit) {
        membersAdapter.setLoadMoreListener(onMembersBottomReached)
    }

    /**
     * Adds the same cached list every time instead of building a new one. A view can have only one
     * parent, so destroyItem must have removed it before it is asked for again.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = if (position == 0) {
            membersList
        } else {
            expertsList
        }
        container.addView(view)
        return view
    }

}
