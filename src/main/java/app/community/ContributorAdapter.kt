/*
 * Shows a paged list of contributors in a RecyclerView, where each row has a name, a description,
 * an avatar tinted by tab, and a follow button. Callers append pages through addContributors.
 * Binding the final row fires the load-more callback, so the caller can fetch and append the next
 * page. A row whose commentary yields an author section link shows the follow button and opens
 * that section on tap. Otherwise the button is hidden and the row's click listener is cleared.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import util.resolveColor
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindViewHolderView
import flipboard.gui.lazyDimenFromViewHolder
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.service.Section
import res.R

class ContributorAdapter(
    private val activity: FlipboardActivity,
    private val tabString: String,
    private val parentSection: Section
) : RecyclerView.Adapter<ContributorAdapter.ContributorViewHolder>() {
    /**
     * Grows only by appending: each page builds a new list rather than changing the old one, and
     * then the whole adapter is refreshed.
     */
    private var contributors: List<Commentary> = emptyList()
    private var loadMoreListener: (() -> Unit)? = null

    override fun getItemCount(): Int = contributors.size

    fun addContributors(contributorList: List<Commentary>) {
        // Keeps the existing order and does not filter duplicates, so a repeated page appears
        // twice.
        contributors = contributors + contributorList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        // Only the exact tab string "experts" selects the expert avatar color; every other tab
        // gets the default.
        val color = if (tabString == "experts") {
            R.color.contributor_avatar_expert
        } else {
            R.color.contributor_avatar_default
        }

        holder.bind(contributors[position], resolveColor(activity, color))
        // Reaching the last item asks for the next page
        if (position == contributors.size - 1) {
            // Fires on each bind of the last position, including a rebind after scrolling back, so
            // the listener can be called more than once for the same page; with an empty list it
            // never runs.
            loadMoreListener?.invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
        return ContributorViewHolder(parent, parentSection)
    }

    class ContributorViewHolder(parent: ViewGroup, private val section: Section) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.contributor_item, parent, false)
        ) {
        private val titleTextView by bindViewHolderView<TextView>(R.id.contributor_item_title)
        private val subtitleTextView by bindViewHolderView<TextView>(R.id.contributor_item_subtitle)
        private val avatarImageView by bindViewHolderView<FLMediaView>(R.id.contributor_item_avatar)
        private val followButton by bindViewHolderView<FollowButton>(R.id.contributor_item_follow_button)
        private val avatarWidth by lazyDimenFromViewHolder(R.dimen.contributor_avatar_width)
        private val avatarHeight by lazyDimenFromViewHolder(R.dimen.contributor_avatar_height)

        fun bind(commentary: Commentary, color: Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription

            val url = commentary.authorImage?.getBestFitUrl(avatarWidth, avatarWidth)
            AvatarDrawables.loadAvatar(
                itemView.context,
                null,
                url,
                avatarImageView,
                avatarWidth,
                avatarHeight,
                color
            )

            // Holders are recycled, so both branches set the button and the click listener; this
            // stops a row without a link from keeping a previous row's navigation.
            commentary.findAuthorSectionLink()?.let { link ->
                followButton.visibility = View.VISIBLE
                followButton.from = "group_member_list"
                val sectionToFollow = Section(link)
                followButton.section = sectionToFollow
                // The feed id comes from the adapter's parent section, not from the section being
                // followed.
                followButton.feedId = section.remoteId

                itemView.setOnClickListener {
                    SectionNavigator.factory.fromSection(sectionToFollow)
                        .launchSection(
                            itemView.context,
                            "group_member_list"
                        )
                }
            } ?: run {
                followButton.visibility = View.GONE
                itemView.setOnClickListener(null)
            }
        }
    }

    fun setLoadMoreListener(function: (() -> Unit)?) {
        loadMoreListener = function
    }
}
