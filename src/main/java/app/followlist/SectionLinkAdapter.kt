/*
 * Shows a paged list of section links in a RecyclerView, with an optional trailing loading row and
 * a follower-count row. Each row's kind comes only from its item's subhead: "loadingRow" and
 * "magazineFollowerCount" are markers, and anything else is an ordinary link. appendItems keeps
 * the loading row last. Binding that row calls loadingAction, so reaching the end of the list is
 * what asks the caller for the next page, which comes back through appendItems.
 */
package app.followlist

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImageManager
import flipboard.gui.UsernameTextView
import flipboard.gui.bindViewHolderView
import flipboard.gui.lazyStringFromView
import flipboard.model.FeedSectionLink
import util.StringFormatter
import extensions.bindText

class SectionLinkAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<FeedSectionLink>()
    /**
     * One shared marker instance; appendItems removes and re-adds this same object, and
     * isShowingOnlyLoadingRow compares against it by identity.
     */
    private val loadingItem: FeedSectionLink = FeedSectionLink().apply {
        subhead = "loadingRow"
    }

    var loadingAction: (() -> Unit)? = null
    var itemClickListener: ((FeedSectionLink) -> Unit)? = null
    /**
     * The follower-count row reads these adapter fields at bind time, not its item, so changes
     * show only once that row is rebound.
     */
    var username: String? = "user"
    var followerCount = 0
    var showFollowerCount = true

    /**
     * Example: items [a, b, loading], appending [c] with showLoading true removes position 2,
     * inserts c at 2, then loading at 3, giving [a, b, c, loading].
     */
    fun appendItems(listToAppend: List<FeedSectionLink>, showLoading: Boolean) {
        // drop the trailing loading row before appending
        if (items.isNotEmpty() && items.last() == loadingItem) {
            val size = items.size - 1
            items.removeAt(size)
            notifyItemRemoved(size)
        }

        if (listToAppend.isNotEmpty()) {
            val start = items.size
            items.addAll(listToAppend)
            notifyItemRangeInserted(start, listToAppend.size)
        }

        if (showLoading) {
            items.add(loadingItem)
            notifyItemInserted(items.size - 1)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // loadingAction may run again whenever this row is rebound before the next append
            // removes it.
            VIEWTYPE_LOADING -> (holder as LoadingViewHolder).invokeLoadingAction()
            VIEWTYPE_ITEM -> (holder as SectionLinkViewHolder).bind(items[position])
            VIEWTYPE_FOLLOWER_COUNT -> (holder as FollowerCountViewHolder).bindFollowerCount(username, showFollowerCount, followerCount)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        VIEWTYPE_LOADING -> LoadingViewHolder(parent)
        VIEWTYPE_FOLLOWER_COUNT -> FollowerCountViewHolder(parent)
        else -> SectionLinkViewHolder(parent)
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position].subhead) {
            "loadingRow" -> VIEWTYPE_LOADING
            "magazineFollowerCount" -> VIEWTYPE_FOLLOWER_COUNT
            else -> VIEWTYPE_ITEM
        }
    }

    val isShowingOnlyLoadingRow
        get() = itemCount == 0 || (itemCount == 1 && items[0] === loadingItem)

    private inner class SectionLinkViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.follow_view_section_item, parent, false)) {

        private val titleTextView by bindViewHolderView<UsernameTextView>(R.id.follow_item_title)
        private val descriptionTextView by bindViewHolderView<TextView>(R.id.follow_item_description)
        private val avatarImageView by bindViewHolderView<ImageView>(R.id.follow_item_avatar)

        private var boundSectionLink: FeedSectionLink? = null

        init {
            // Attached once per holder and reads boundSectionLink at click time, so a recycled
            // holder reports the link it currently shows.
            itemView.setOnClickListener {
                boundSectionLink?.also {
                    itemClickListener?.invoke(it)
                }
            }
        }

        fun bind(sectionLink: FeedSectionLink) {
            boundSectionLink = sectionLink
            titleTextView.text = sectionLink.title
            titleTextView.setVerifiedType(sectionLink.verifiedType)
            bindText(descriptionTextView, sectionLink.description)

            ImageManager.newBuilder(avatarImageView.context)
                    .circleCrop()
                    .placeholderRes(R.drawable.avatar_missing)
                    .loadImage(sectionLink.image)
                    .loadIntoImageView(avatarImageView)
        }
    }

    private inner class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_loading, parent, false)) {
        fun invokeLoadingAction() {
            loadingAction?.invoke()
        }
    }

    private inner class FollowerCountViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.follow_view_follower_count, parent, false)) {
        private val followersCountTextView by bindViewHolderView<TextView>(R.id.follow_view_follower_count)

        private val singularSelfText by lazyStringFromView(itemView, R.string.self_followers_count_singular)
        private val pluralSelfText by lazyStringFromView(itemView, R.string.self_followers_count_plural)
        private val singularFollowerText by lazyStringFromView(itemView, R.string.follow_view_follower_count_singular)
        private val pluralFollowerText by lazyStringFromView(itemView, R.string.follow_view_follower_count_plural)

        fun bindFollowerCount(username: String?, showFollowerCount: Boolean, count: Int) {
            // With showFollowerCount set, the self strings are used and a count of 1 takes the
            // unformatted singular. Otherwise the username is formatted in, e.g. count 3 with a
            // null username gives pluralFollowerText formatted with 3 and "user".
            followersCountTextView.text = if (showFollowerCount) {
                if (count == 1) {
                    singularSelfText
                } else {
                    StringFormatter.format(pluralSelfText, count)
                }
            } else {
                if (count == 1) {
                    StringFormatter.format(singularFollowerText, username ?: "user")
                } else {
                    StringFormatter.format(pluralFollowerText, count, username ?: "user")
                }
            }
        }
    }
}

/**
 * Codes returned by getItemViewType; onCreateViewHolder maps any other code to the link row.
 */
const val VIEWTYPE_LOADING = 0
const val VIEWTYPE_FOLLOWER_COUNT = 1
const val VIEWTYPE_ITEM = 2
