package app.notifications

import android.content.Context
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import app.R
import extensions.bindText
import extensions.getAttrColor
import extensions.longPref
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.CommentOptions
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedItemNavContext
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FeedItemCache
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import time.relativeTimeCompact
import util.CustomFontSpan
import app.ads2.ImageManager
import util.logNonFatal

class NotificationListAdapter(private var activity: FlipboardActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var section: Section? = null
    private val items: MutableList<NotificationItem> = mutableListOf()
    /**
     * Kept in the global shared preferences, so the read mark outlives this adapter and is shared
     * by every instance of it.
     */
    private var newestReadNotificationTimestamp by longPref(GlobalPrefs.getGlobalSharedPrefs())

    override fun getItemCount(): Int = items.size

    fun getItems(): List<NotificationItem> = items

    /**
     * The ViewType ordinal is the view type id, and fromOrdinal turns it back in
     * onCreateViewHolder. Both ends use the same enum, so reordering ViewType is consistent within
     * one run.
     */
    override fun getItemViewType(position: Int): Int {
        return with(items[position]) {
            when (type) {
                NotificationItem.ItemViewType.HEADER -> ViewType.HEADER
                NotificationItem.ItemViewType.LOAD_MORE -> ViewType.LOAD_MORE
                NotificationItem.ItemViewType.NETWORK_ERROR -> ViewType.NETWORK_ERROR
                else -> {
                    when (feedItem?.notificationType) {
                        ServerNotificationType.TYPE_RETWEET -> ViewType.ITEM_RETWEET
                        ServerNotificationType.TYPE_LIKE -> ViewType.ITEM_LIKE
                        ServerNotificationType.TYPE_ADD -> ViewType.ITEM_ADD
                        ServerNotificationType.TYPE_COMMENT -> ViewType.ITEM_COMMENT
                        // Follow-you and invite-accept notifications share the same row, which has
                        // a follow button bound to the first section link.
                        ServerNotificationType.TYPE_FOLLOW_YOU,
                        ServerNotificationType.TYPE_INVITE_ACCEPT ->
                            ViewType.ITEM_ACCEPT_INVITE

                        else -> ViewType.ITEM_DEFAULT
                    }
                }
            }
        }.ordinal
    }

    /**
     * Rows whose item has no feedItem get no binding at all, which skips the header title and all
     * notification content for that row. Only NotificationViewHolder rows clear the new indicator
     * on click.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val feedItem = items[position].feedItem ?: return
        if (holder is Bindable) {
            holder.bind(activity, feedItem, section, newestReadNotificationTimestamp)
        }
        if (holder is ClickBindable) {
            holder.bindWithClick(activity, section, feedItem) {
                if (holder is NotificationViewHolder) {
                    // Clear the new indicator once the item is clicked
                    setNewestReadTimestampIfNewer(feedItem.dateCreated)
                    notifyItemChanged(position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (ViewType.fromOrdinal(viewType)) {
            ViewType.HEADER -> HeaderViewHolder(activity, parent)
            ViewType.LOAD_MORE -> LoadMoreViewHolder(activity, parent)
            ViewType.NETWORK_ERROR -> NetworkErrorViewHolder(activity, parent)
            ViewType.ITEM_LIKE -> LikeViewHolder(activity, parent)
            ViewType.ITEM_RETWEET -> RetweetViewHolder(activity, parent)
            ViewType.ITEM_ADD -> AddViewHolder(activity, parent)
            ViewType.ITEM_COMMENT -> CommentViewHolder(activity, parent)
            ViewType.ITEM_ACCEPT_INVITE -> AcceptInviteViewHolder(activity, parent)
            ViewType.ITEM_DEFAULT -> ItemDefaultViewHolder(activity, parent)
        }
    }

    /**
     * Replaces the whole list and rebinds every row. The section is swapped first so the rebind
     * sees the new one.
     */
    fun updateItems(newSection: Section?, newItems: List<NotificationItem>) {
        section = newSection
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * The value only moves forward. For example, with 1000 stored, a click on an item dated 900
     * leaves 1000 in place, and one dated 1200 stores 1200.
     */
    fun setNewestReadTimestampIfNewer(newTimeStamp: Long) {
        // Set newest read timestamp and store this for later if it's newer than the previous value
        if (newTimeStamp > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = newTimeStamp
        }
    }

    enum class ViewType {
        HEADER,
        LOAD_MORE,
        NETWORK_ERROR,
        ITEM_COMMENT,
        ITEM_ACCEPT_INVITE,
        ITEM_RETWEET,
        ITEM_LIKE,
        ITEM_ADD,
        ITEM_DEFAULT;

        companion object {
            fun fromOrdinal(value: Int): ViewType {
                // An ordinal outside the enum falls back to the default row instead of throwing.
                return values().firstOrNull { it.ordinal == value } ?: ITEM_DEFAULT
            }
        }
    }

    private interface Bindable {
        fun bind(context: Context, feedItem: FeedItem, section: Section?, newestReadTimestamp: Long)
    }

    private interface ClickBindable {
        fun bindWithClick(
            context: Context,
            section: Section?,
            feedItem: FeedItem,
            block: () -> Unit
        )
    }

    private class NetworkErrorViewHolder(
        context: Context,
        parent: ViewGroup,
        view: View = LayoutInflater.from(context)
            .inflate(R.layout.network_error, parent, false)
    ) : RecyclerView.ViewHolder(view)

    private class LoadMoreViewHolder(
        context: Context,
        parent: ViewGroup,
        view: View = LayoutInflater.from(context)
            .inflate(R.layout.notification_row_loading, parent, false)
    ) : RecyclerView.ViewHolder(view)

    private class HeaderViewHolder(
        context: Context,
        parent: ViewGroup,
        view: View = LayoutInflater.from(context)
            .inflate(R.layout.notification_row_header, parent, false)
    ) : RecyclerView.ViewHolder(view), Bindable {
        private val titleView = view.findViewById<TextView>(R.id.title)

        override fun bind(
            context: Context,
            feedItem: FeedItem,
            section: Section?,
            newestReadTimestamp: Long
        ) {
            titleView.text = feedItem.title
        }
    }

    private abstract class NotificationViewHolder(
        private val activity: FlipboardActivity,
        parent: ViewGroup,
        view: View = LayoutInflater.from(activity).inflate(R.layout.row_notification, parent, false)
    ) : RecyclerView.ViewHolder(view), Bindable, ClickBindable {
        private val avatarView = view.findViewById<ImageView>(R.id.row_notification_author_avatar)
        private val indicatorView = view.findViewById<View>(R.id.row_notification_indicator_view)
        private val attributionBadge =
            view.findViewById<AttributionBadgeView>(R.id.row_notification_attribution_badge)
        private val titleText = view.findViewById<TextView>(R.id.row_notification_title_text)
        private val bodyText = view.findViewById<TextView>(R.id.row_notification_text)
        val captionText = view.findViewById<TextView>(R.id.row_notification_caption)
        private val itemImage = view.findViewById<FLMediaView>(R.id.row_notification_item_image)
        val replyButton = view.findViewById<View>(R.id.row_notification_reply_button)
        val followButton = view.findViewById<FollowButton>(R.id.row_notification_follow_button)

        /**
         * Tags follow actions from this screen with the list's source name.
         */
        init {
            followButton.setFrom("notification_list")
        }

        /**
         * Resolved lazily from the activity, so every holder in that activity shares one view
         * model.
         */
        private val viewModel: FeedActionsViewModel by activity.viewModels()

        override fun bind(
            context: Context,
            feedItem: FeedItem,
            section: Section?,
            newestReadTimestamp: Long
        ) {
            // The image is cleared first because holders are recycled, and a previous row's image
            // must not show while this row's image loads or is hidden.
            itemImage.clear()
            // The indicator shows only for items created strictly after the newest read timestamp.
            // An item with exactly that time counts as read.
            bindIndicator(feedItem, newestReadTimestamp)
            bindAvatar(context, feedItem)
            bindTitle(feedItem)
            bindBody(context, feedItem)
            bindCaption(context, feedItem)
            bindImageRow(context, feedItem)
            bindAttributionBadge()
            bindFooter(context, feedItem, section)
        }

        override fun bindWithClick(
            context: Context,
            section: Section?,
            feedItem: FeedItem,
            block: () -> Unit
        ) {
            (context as? FlipboardActivity)?.also { activity ->
                itemView.setOnClickListener {
                    block()
                    val type = feedItem.notificationType
                    var item: FeedItem? = feedItem
                    // For grouped notifications the item is dropped, so the add branch below
                    // caches nothing and launches without an item id.
                    if (feedItem.grouped) {
                        item = null
                    }
                    // Items with referred-by items route to what they refer to. Follow
                    // notifications and items without referrers fall through to section links or
                    // the action URL.
                    if (type !== ServerNotificationType.TYPE_FOLLOW
                        && feedItem.hasReferredByItems()
                    ) {
                        if (!activity.isActive()) {
                            return@setOnClickListener
                        }

                        val link =
                            feedItem.magazineSectionLink ?: feedItem.communitySectionLink
                        // The first referred item is cached under the link's remote id before the
                        // section launches, so the section can find it by the id it is given.
                        if (type === ServerNotificationType.TYPE_ADD && link != null) {
                            val validItem =
                                item?.referredByItems?.firstOrNull()
                                    ?.toValidItem()
                            if (validItem != null) {
                                FeedItemCache.putItemById(link.remoteid, validItem.item)
                            }
                            val navFactory = SectionNavigator.fromFeedLink(link)
                            navFactory.launchSection(
                                activity,
                                "notification_list",
                                itemId = validItem?.id
                            )
                        } else if (type === ServerNotificationType.TYPE_ACCEPTED_YOUR_INVITE && link != null) {
                            val navFactory = SectionNavigator.fromFeedLink(link)
                            navFactory.launchSection(
                                activity,
                                "notification_list"
                            )
                        } else if (feedItem.actionURL != null && (type === ServerNotificationType.MILESTONE || type === ServerNotificationType.STATS)) {
                            FlipboardUrlHandler.handleUri(
                                activity,
                                Uri.parse(feedItem.actionURL),
                                "notification_list",
                                null
                            )
                        } else {
                            // Any other type opens the first referred item with comments closed.
                            // If there is none, the click does nothing beyond clearing the
                            // indicator.
                            var referredFeedItem: FeedItem? = null
                            feedItem.referredByItems?.let { referredByItems ->
                                referredByItems.getOrNull(0)?.let {
                                    referredFeedItem = it
                                }
                            }
                            referredFeedItem?.let {
                                openSection(it, section, false)
                            }
                        }
                    } else {
                        // Only the first section link is used. If there are none, the action URL
                        // is tried.
                        val sectionLinks = feedItem.sectionLinks
                        if (!sectionLinks.isNullOrEmpty()) {
                            sectionLinks.firstOrNull()?.let { sectionLink ->
                                val navFactory = SectionNavigator.fromFeedLink(sectionLink)
                                navFactory.launchSection(
                                    activity,
                                    "notification_list"
                                )
                            }
                        } else if (feedItem.actionURL != null) {
                            // If item has no other action and a URL, try opening this URL if it can be handled.
                            try {
                                FlipboardUrlHandler.handleUri(
                                    activity,
                                    Uri.parse(feedItem.actionURL),
                                    "notification_list",
                                    null
                                )
                            } catch (e: Exception) {
                                e.logNonFatal(feedItem.actionURL)
                            }
                        }
                    }
                }
            }
        }

        protected open fun bindIndicator(feedItem: FeedItem, newestReadTimestamp: Long) {
            updateIndicator(feedItem, newestReadTimestamp)
        }

        protected open fun bindAttributionBadge() {
            attributionBadge.setVisibility(View.GONE)
        }

        protected fun showAttributionBadge(attrType: AttributionBadgeView.AttributionType) {
            attributionBadge.visibility = View.VISIBLE
            attributionBadge.attribution = attrType
        }

        protected open fun bindAvatar(context: Context, feedItem: FeedItem) {
            ImageManager.newBuilder(context).circleCrop()
                .placeholder(R.drawable.ic_avatar_default)
                .load(feedItem.authorImage)
                .into(avatarView)

            // The avatar opens a profile only when the item has a user id. Otherwise the tap is
            // ignored.
            avatarView.setOnClickListener {
                feedItem.userid?.let {
                    openProfile(context, it)
                }
            }
        }

        protected open fun bindTitle(feedItem: FeedItem) {
            titleText.bindText(feedItem.contentTitle)
        }

        protected open fun bindBody(context: Context, feedItem: FeedItem) {
            showText(context, feedItem)
        }

        /**
         * If the item has no text, the body is set to null and no timestamp is appended, because
         * the append is behind a safe call.
         */
        protected fun showText(context: Context, feedItem: FeedItem, showTimestamp: Boolean = true) {
            val spannable = buildText(context, feedItem.text, feedItem)
            val text = if (showTimestamp) {
                spannable?.append(buildTimestampText(context, feedItem))
            } else {
                spannable
            }
            bodyText.setText(text)
        }

        protected open fun bindCaption(context: Context, feedItem: FeedItem) {
            captionText.visibility = View.GONE
        }

        protected open fun bindImageRow(context: Context, feedItem: FeedItem) {
            showItemImage(context, feedItem)
        }

        /**
         * Hides both buttons. Subclasses that show either one also set the other, since a recycled
         * holder keeps the previous row's visibility.
         */
        protected open fun bindFooter(context: Context, feedItem: FeedItem, section: Section?) {
            replyButton.visibility = View.GONE
            followButton.visibility = View.GONE
        }

        fun openSection(feedItem: FeedItem, section: Section?, openComments: Boolean) {
            viewModel.handleCommentAction(
                FeedItemNavContext(activity, section, "notification_list"),
                CommentOptions.ItemCommentOptions(feedItem, openComments)
            )
        }

        private fun openProfile(context: Context, userId: String) {
            val section = Section.fromUserId(userId)
            SectionNavigator.fromSectionFields(section)
                .launchSection(context, "notification_list")
        }

        private fun updateIndicator(feedItem: FeedItem, newestReadNotificationTimestamp: Long) {
            indicatorView.visibility =
                if (feedItem.dateCreated > newestReadNotificationTimestamp) View.VISIBLE else View.INVISIBLE
        }

        /**
         * The first referred item's image wins over the content image. The content image is fitted
         * to a square of the thumbnail size.
         */
        protected fun showItemImage(context: Context, feedItem: FeedItem) {
            val referredByItems = feedItem.referredByItems
            val referredItemImageUrl =
                if (referredByItems != null && referredByItems.isNotEmpty()) {
                    referredByItems[0].imageUrl
                } else {
                    null
                }
            val thumbDimen = context.resources
                .getDimensionPixelSize(R.dimen.notifications_item_media_thumbnail_size)
            val itemImageUrl = referredItemImageUrl
                ?: feedItem.contentImage?.getBestFitUrl(thumbDimen, thumbDimen)

            // The image view is made visible and loaded when there is a URL. Otherwise it is
            // cleared and set to GONE.
            if (itemImageUrl != null) {
                itemImage.visibility = View.VISIBLE
                ImageManager.newBuilder(context).load(itemImageUrl)
                    .into(itemImage)
            } else {
                hideItemImage()
            }
        }

        protected fun buildTimestampText(context: Context, feedItem: FeedItem): Spannable {
            return SpannableStringBuilder().apply {
                // The leading space separates the timestamp from the text it is appended to. The
                // secondary colour spans the whole timestamp.
                append(" " + relativeTimeCompact(feedItem.dateCreated, context))
                setSpan(
                    ForegroundColorSpan(context.getAttrColor(R.attr.textSecondary)),
                    0,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }

        /**
         * Returns null for null text. Only the first occurrence of the author's display name is
         * made bold and clickable. If the name is not found, the text is returned without spans.
         */
        protected fun buildText(
            context: Context,
            originalText: String?,
            feedItem: FeedItem
        ): SpannableStringBuilder? {
            return originalText?.let { text ->
                val builder = SpannableStringBuilder(text)
                feedItem.authorDisplayName?.let {
                    builder.apply {
                        var startIndex = indexOf(it)
                        if (startIndex != -1) {
                            val endIndex = startIndex + it.length
                            setSpan(
                                CustomFontSpan(FlipboardManager.instance.getTypeface("bold")),
                                startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                            )

                            setSpan(object : ClickableSpan() {
                                override fun onClick(view: View) {
                                    feedItem.userid?.let {
                                        val section = Section.fromUserId(it)
                                        SectionNavigator.fromSectionFields(section)
                                            .launchSection(context, "notification_list")
                                    }
                                }

                                override fun updateDrawState(ds: TextPaint) {
                                    // This keeps the name link looking like the surrounding bold
                                    // text rather than a default underlined link.
                                    ds.isUnderlineText = false
                                    ds.color = context.getAttrColor(R.attr.textPrimary)
                                }
                            }, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            }
        }

        private fun hideItemImage() {
            itemImage.clear()
            itemImage.visibility = View.GONE
        }
    }

    private class ItemDefaultViewHolder(
        activity: FlipboardActivity,
        parent: ViewGroup
    ) : NotificationViewHolder(activity, parent) {

        override fun bindImageRow(context: Context, feedItem: FeedItem) {
            showItemImage(context, feedItem)
        }
    }

    private class CommentViewHolder(
        activity: FlipboardActivity,
        parent: ViewGroup
    ) : NotificationViewHolder(activity, parent) {

        /**
         * Reply opens the first referred item with comments open. It is hidden when there are no
         * referred items.
         */
        override fun bindFooter(context: Context, feedItem: FeedItem, section: Section?) {
            followButton.visibility = View.GONE
            val referredByItems = feedItem.referredByItems
            if (!referredByItems.isNullOrEmpty()) {
                replyButton.visibility = View.VISIBLE
                replyButton.setOnClickListener {
                    referredByItems.getOrNull(0)?.let { item ->
                        openSection(item, section, true)
                    }
                }
            } else {
                replyButton.visibility = View.GONE
            }
        }

        override fun bindAttributionBadge() {
            showAttributionBadge(AttributionBadgeView.AttributionType.COMMENT)
        }
    }

    private class AcceptInviteViewHolder(
        activity: FlipboardActivity,
        parent: ViewGroup
    ) : NotificationViewHolder(activity, parent) {

        /**
         * The follow button is bound to the user's section for the first section link. Reply is
         * always hidden on this row.
         */
        override fun bindFooter(context: Context, feedItem: FeedItem, section: Section?) {
            replyButton.visibility = View.GONE
            val sectionLinks = feedItem.sectionLinks
            if (!sectionLinks.isNullOrEmpty()) {
                followButton.visibility = View.VISIBLE
                followButton.section =
                    FlipboardManager.instance.user.getSectionByLink(sectionLinks[0])
            } else {
                followButton.visibility = View.GONE
            }
        }
    }

    private class RetweetViewHolder(
        activity: FlipboardActivity,
        parent: ViewGroup
    ) : NotificationViewHolder(activity, parent) {

        override fun bindAttributionBadge() {
            showAttributionBadge(AttributionBadgeView.AttributionType.ADD)
        }

        override fun bindImageRow(context: Context, feedItem: FeedItem) {
            showItemImage(context, feedItem)
        }
    }

    private class LikeViewHolder(
        activity: FlipboardActivity,
        parent: ViewGroup
    ) : NotificationViewHolder(activity, parent) {

        override fun bindAttributionBadge() {
            showAttributionBadge(AttributionBadgeView.AttributionType.LIKE)
        }

        override fun bindImageRow(context: Context, feedItem: FeedItem) {
            showItemImage(context, feedItem)
        }
    }

    private class AddViewHolder(
        activity: FlipboardActivity,
        parent: ViewGroup
    ) : NotificationViewHolder(activity, parent) {

        private fun getReferredStatusText(feedItem: FeedItem): String? {
            var firstReferredItem: FeedItem? = null
            feedItem.referredByItems?.let { items ->
                items.firstOrNull()?.let {
                    firstReferredItem = it
                }
            }
            return firstReferredItem?.statusText
        }

        override fun bindAttributionBadge() {
            showAttributionBadge(AttributionBadgeView.AttributionType.ADD)
        }

        override fun bindImageRow(context: Context, feedItem: FeedItem) {
            showItemImage(context, feedItem)
        }

        /**
         * When the referred item has status text, the timestamp moves from the body to the end of
         * the caption. This keeps the timestamp shown exactly once.
         */
        override fun bindBody(context: Context, feedItem: FeedItem) {
            val statusText = getReferredStatusText(feedItem)
            showText(context, feedItem, showTimestamp = statusText.isNullOrEmpty())
        }

        /**
         * With no status text, buildText returns null and the caption is bound with null.
         */
        override fun bindCaption(context: Context, feedItem: FeedItem) {
            val caption = buildText(context, getReferredStatusText(feedItem), feedItem)
                ?.append(buildTimestampText(context, feedItem))
            captionText.bindText(caption)
        }

        override fun bindFooter(context: Context, feedItem: FeedItem, section: Section?) {
            followButton.visibility = View.GONE

            val addButton = replyButton
            val hasStatusText = !getReferredStatusText(feedItem).isNullOrEmpty()
            var firstReferredItem: FeedItem? = null
            feedItem.referredByItems?.let { items ->
                items.firstOrNull()?.let {
                    firstReferredItem = it
                }
            }
            var referredItem = firstReferredItem

            fun onAddClick(ref: FeedItem, sect: Section, view: View) {
                openSection(ref, sect, true)
            }

            // The add button needs status text, a referred item and a section. It opens the
            // referred item with comments open.
            if (hasStatusText && referredItem != null && section != null) {
                addButton.visibility = View.VISIBLE
                val refItem = referredItem
                addButton.setOnClickListener { v ->
                    onAddClick(refItem, section, v)
                }
            } else {
                addButton.visibility = View.GONE
            }
        }
    }

}
