/*
 * A Compose-backed feed item view that renders a status post. It can show a flip attribution line,
 * an author header, a caption and top image in one of two layouts, a comment list and an action
 * bar. bindItem copies data from a FeedItem and Section into Compose state fields, and Content
 * reads those fields, so each rebind recomposes the view. bindItem must run before the view is
 * attached or composed, because onAttachedToWindow, Content and every click handler read the
 * lateinit item and section. Clicks go through a FeedActionsViewModel taken from the hosting
 * activity or through FollowRequests. The offset given to applyOffset becomes top padding.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.activity.viewModels
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import core.R
import design.AppStyles
import design.AutoSizeText
import flipboard.gui.section.ActionStates
import flipboard.gui.section.CommentOptions
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedItemNavContext
import flipboard.gui.section.FeedItemPreview
import flipboard.gui.section.ItemActionSheetConfig
import flipboard.gui.section.PreviewItem
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.ShareOptions
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.design.image.RemoteImage
import indicator.PinnedIndicator
import app.social.CommentaryMapper
import mention.Mention
import mention.MentionedText
import mention.authorLink
import mention.magazineLink
import richtext.MentionText
import theme.AppTheme
import time.timeAgo
import app.ads2.FollowRequests
import util.findFlipboardActivity

/**
 * Used as an OffsetAware feed item: it accepts an offset, reports its bound item, is never
 * selectable and returns itself as its view.
 */
class StatusItemComposeView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AbstractComposeView(context, attrs, defStyleAttr), OffsetAware {

    /**
     * Reading item or section before a successful bindItem throws
     * UninitializedPropertyAccessException; bindItem returns early on null arguments and leaves
     * them unset.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section
    /**
     * Chooses the layout in Content: true uses ContentNGL with fixed heights, and false uses
     * ContentFlipping, which sizes the image from measured heights.
     */
    var isNGL = false
    /**
     * Held in pixels and turned into dp top padding in Content; it is a plain field, read only
     * when Content composes.
     */
    private var offset = 0

    /** Keeps the bound item's commentary observer registered while the view is attached. */
    private var commentaryAttachListener: OnAttachStateChangeListener? = null

    /**
     * These are Compose state fields written by bindItem; Content and its helpers read them, so
     * assigning any of them schedules recomposition.
     */
    private var captionItem by mutableStateOf<Commentary?>(null)
    private var flipAttribution by mutableStateOf<Commentary?>(null)
    private var image by mutableStateOf<Image?>(null)
    private var authorAvatarUrl by mutableStateOf<String?>(null)
    private var authorDisplayName by mutableStateOf("")
    private var authorPostDate by mutableStateOf("")
    private var pinned by mutableStateOf(false)
    private var comments by mutableStateOf<List<Commentary>>(emptyList())

    /**
     * A single ActionStates instance whose like, comment, share and flip entries are changed in
     * place by bindItem and bindActionStates; the reference itself is never replaced.
     */
    private val coreActionStates by mutableStateOf(ActionStates())

    /**
     * Resolved lazily from the activity found through the view's context, so views in the same
     * activity share one view model.
     */
    private val feedActionsViewModel: FeedActionsViewModel by findFlipboardActivity().viewModels()

    /**
     * Runs while the view is constructed, so the view model is resolved then; the producer lambdas
     * run only when an action fires, so they read item and section as bound at that moment.
     */
    private val actionHandler = feedActionsViewModel.handleAction(
        navContextProducer = {
            FeedItemNavContext(
                flipboardActivity = findFlipboardActivity(),
                section = section,
                navFrom = "layout",
            )
        },
        previewItemProducer = {
            FeedItemPreview.Item(item, this)
        },
        commentOptionsProducer = {
            CommentOptions.Item(
                item,
                isDetailPage = true,
            )
        },
        previewItemTitleProducer = {
            PreviewItem.Item(item, this, item.topicName)
        },
        itemActionSheetProducer = {
            ItemActionSheetConfig.Item(item)
        }
    )

    /**
     * Always accepts the offset by returning true.
     */
    override fun applyOffset(offset: Int): Boolean {
        this.offset = offset
        return true
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun isSelectable(): Boolean = false

    override fun getView(): StatusItemComposeView = this

    /**
     * Subscribes to the section's event bus for this item's id, and each emitted value overwrites
     * pinned, which recomposes the pin indicators. It depends on bindItem having set section and
     * item.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section.eventBus(this, item.id).subscribe {
            pinned = it
        }
    }

    @Composable
    override fun Content() {
        // The column order fixes the on-screen order: attribution, then the post body, then
        // comments, then the action bar.
        AppTheme {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = with(LocalDensity.current) { offset.toDp() })
                    .background(colorResource(R.color.background))
            ) {
                val commentary = captionItem
                val flipComment = flipAttribution
                val topImage = image
                val imageUrl = topImage?.largestAvailableUrl
                val commentList = comments
                // Comments are hidden on re-flips. For example, three comments with a non-null
                // flipAttribution give showComments false.
                val showComments = commentList.isNotEmpty() && flipComment == null
                val showImage = imageUrl != null

                // — FLIP ATTRIBUTION ABOVE —
                if (flipComment != null) {
                    // Only the first link that is not disabled is used. If every link is disabled,
                    // or there are none, no attribution line is drawn even though flipAttribution
                    // is set.
                    val attribLink = flipComment.links?.firstOrNull { !it.isDisabled }
                    if (attribLink != null) {
                        CommentLine(
                            flipComment,
                            attribLink,
                            { openFeedActions() },
                            { selectedMention -> openMentionSection(flipComment, selectedMention) },
                            { flipComment.links?.magazineLink()?.let { openSectionLink(it) } },
                            { flipComment.links?.authorLink()?.let { openSectionLink(it) } },
                        )
                    }
                }

                // The follow option is only offered when the author is not the section being shown
                val authorRemoteId = commentary?.links?.authorLink()?.remoteId
                // Both branches compute showFollow the same way and pass the same arguments; only
                // the layout composable differs.
                if (isNGL) {
                    val showFollow = authorRemoteId != null && !Section.idsEqual(section.remoteId, authorRemoteId)
                    ContentNGL(
                        commentary,
                        imageUrl,
                        showComments,
                        showImage,
                        authorAvatarUrl,
                        authorDisplayName,
                        authorPostDate,
                        showFollow
                    )
                } else {
                    val showFollow = authorRemoteId != null && !Section.idsEqual(section.remoteId, authorRemoteId)
                    ContentFlipping(
                        commentary,
                        imageUrl,
                        showComments,
                        showImage,
                        authorAvatarUrl,
                        authorDisplayName,
                        authorPostDate,
                        showFollow
                    )
                }

                // — COMMENTS —
                if (showComments) {
                    // Passes the current user's uid along with handlers that open a mentioned
                    // section, show comment options, mention the author, open the author's profile
                    // and open feed actions for the item.
                    CommentsSection(
                        commentList,
                        FlipboardManager.instance.user.uid,
                        { comment, selectedMention -> openMentionSection(comment, selectedMention) },
                        { comment ->
                            FollowRequests.showCommentOptions(
                                comment.id, comment.authorId, comment.authorUsername, comment.service,
                                section, item, this@StatusItemComposeView
                            )
                        },
                        { comment -> FollowRequests.mentionUser(comment.authorUsername, this@StatusItemComposeView) },
                        { comment -> FollowRequests.openProfile(comment.authorId, comment.authorUsername, comment.service) },
                        { openFeedActions() },
                    )
                }

                // — LIKE / COMMENT / SHARE —
                ActionBarSection(coreActionStates, actionHandler)
            }
        }
    }

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item or section leaves any earlier binding, observer and state untouched.
        if (item == null || section == null) return
        val currentUser = FlipboardManager.instance.user
        this.item = item
        this.section = section
        this.tag = item
        // Seeds the pin state from the item; later event-bus emissions in onAttachedToWindow
        // override it.
        this.pinned = item.pinned

        // 1) Resolve original vs primary
        val (original, primary) = if (item.isImage) {
            // For image items the wrapped primaryItem stands in for the item, and the original is
            // looked up from it.
            item.primaryItem.findOriginal() to item.primaryItem
        } else {
            item.findOriginal() to item
        }

        // 2) Flip attribution if this is a re-flip, none otherwise
        flipAttribution = if (original != primary) {
            with(CommentaryMapper) { primary.toCommentary() }
        } else null

        // 3) Pull in the profile sections and collect comments
        val profileSections = currentUser.sections.filter { it.isProfile }
        val profileRemoteIds = profileSections.map { it.remoteId }
        val referredRaw = item.referredByItems
        // Keeps only items of type "comment" that the current user did not write and whose author
        // is not blocked. distinctBy then keeps the first entry per author userID, so entries with
        // a null userID also collapse to one.
        val commentsList = referredRaw
            ?.filter {
                it.type == "comment" && !it.isAuthor(currentUser) &&
                    !currentUser.isBlocked(it.authorSectionLink?.userID)
            }
            ?.distinctBy { it.authorSectionLink?.userID }
            ?.map { commentItem ->
                val remoteId = commentItem.authorSectionLink?.remoteid
                // A comment counts as from another user when its author has no remote id, or when
                // that id matches none of the current user's profile sections.
                val isOtherUser = remoteId == null || profileRemoteIds.none { Section.idsEqual(it, remoteId) }
                with(CommentaryMapper) { commentItem.toCommentary(isOtherUser) }
            } ?: emptyList()
        // The key is false for featured entries, and false sorts before true, so featured comments
        // come first. For example, [plain A, featured B, plain C] becomes [B, A, C], since the
        // sort is stable. A null isFeatured also yields false and sorts with featured ones.
        comments = commentsList.sortedBy { it.isFeatured == false }

        // 4) Build the caption Commentary
        captionItem = with(CommentaryMapper) { original.toCommentary(isReflip = !item.isImage) }

        // 5) Author header
        authorAvatarUrl = original.authorImage?.largestAvailableUrl ?: ""
        authorDisplayName = original.authorDisplayName.orEmpty()
        // Stores a relative age string built from the original's creation time.
        authorPostDate = original.dateCreated.timeAgo(context, false)

        // 6) Top image
        image = original.availableImage

        // 7) Core actions
        pinned = item.pinned
        // Liking needs a likeable item and a logged-in user; like and share also take the
        // section's feed type as their profile.
        coreActionStates.like.apply {
            isEnabled = item.isLikeable && !FlipboardManager.instance.user.isLoggedOut
            profile = section.feedType
        }
        coreActionStates.comment.apply {
            isEnabled = true
        }
        coreActionStates.share.apply {
            isEnabled = item.canShareLink
            profile = section.feedType
        }
        coreActionStates.flip.apply {
            isEnabled = item.canShareUrl()
        }
        // Fills the selection and counts from the item's current commentary.
        bindActionStates(item)

        // 8) observe commentary changes while attached
        val observer = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                bindActionStates(item)
            }
        }
        // The commentary observer is registered only while attached, so count updates arrive only
        // for an on-screen view. A rebind replaces the previous item's listener and observer.
        commentaryAttachListener?.let {
            removeOnAttachStateChangeListener(it)
            // Calling the detach callback directly removes the old observer from the item that
            // listener was built for, even if the view is attached right now.
            it.onViewDetachedFromWindow(this)
        }
        commentaryAttachListener = object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // item here is bindItem's parameter, not the field, so each listener always
                // targets the item it was created with.
                item.addObserver(observer)
            }

            override fun onViewDetachedFromWindow(v: View) {
                item.removeObserver(observer)
            }
        }.also { addOnAttachStateChangeListener(it) }
    }

    /**
     * Opens the linked section with "layout" as the navigation source.
     */
    private fun openSectionLink(link: ValidSectionLink) {
        SectionNavigator.fromSectionLink(link).open(context, "layout")
    }

    /**
     * Matches the tapped mention to a link by name; when the commentary has no links or no name
     * matches, nothing opens.
     */
    private fun openMentionSection(commentary: Commentary, mention: Mention) {
        val links = commentary.links ?: return
        val link = links.firstOrNull { it.name == mention.name }
        link?.let {
            SectionNavigator.fromSectionLink(it).open(context, "layout")
        }
    }

    /**
     * Uses "layout_item" as the navigation source, unlike the "layout" used by the action handler
     * and the share path.
     */
    private fun openFeedActions() {
        feedActionsViewModel.handleFlipAction(
            FeedItemNavContext(
                flipboardActivity = findFlipboardActivity(),
                section,
                "layout_item",
            ),
            CommentOptions.Item(item, isDetailPage = true)
        )
    }

    /**
     * Like and share counts depend on the section's feed type, while the comment count does not.
     */
    private fun bindActionStates(item: FeedItem) {
        coreActionStates.apply {
            like.isSelected = item.isLiked
            like.count = item.commentary.likeCount(section.feedType)
            comment.count = item.commentary.commentCount()
            share.count = item.commentary.shareCount(section.feedType)
        }
    }

    /**
     * Lays the body out in passes. Heights start at 0 dp, so the first pass composes only the
     * author block; once it is measured, the caption is composed and measured, and only then is
     * the image shown. The content fades in once imageShown turns true. For example, maxHeight 600
     * dp and an author block of 80 dp give a content height of 504 dp; a caption of 120 dp then
     * leaves 384 dp for the image, which heightIn keeps at 200 dp or more.
     */
    @Composable
    private fun ColumnScope.ContentFlipping(
        commentary: Commentary?,
        imageUrl: String?,
        hasComments: Boolean,
        hasImage: Boolean,
        authorAvatarUrl: String?,
        authorDisplayName: String,
        authorPostDate: String,
        showFollow: Boolean,
    ) {
        val density = LocalDensity.current
        // measured heights of the author block and of the caption block
        var authorSectionHeight by remember { mutableStateOf(0.dp) }
        var captionHeight by remember { mutableStateOf(0.dp) }
        val hasText = commentary != null && !commentary.text.isNullOrEmpty()
        // content stays invisible until the image has been placed
        var imageShown by remember { mutableStateOf(false) }
        val alpha by animateFloatAsState(if (imageShown) 1f else 0f)

        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .alpha(alpha)
        ) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val availableHeight = maxHeight - authorSectionHeight
                val contentHeight = availableHeight - 16.dp
                // An empty caption column still measures 0 px plus 4 dp, so captionHeight becomes
                // 4 dp and the image appears even when there is no caption text.
                val showImage = imageUrl != null && captionHeight > 0.dp
                Column(Modifier.fillMaxWidth()) {
                    if (authorSectionHeight > 0.dp) {
                        if (showImage) {
                            val imageHeight = contentHeight - captionHeight
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 200.dp, max = imageHeight)
                            ) {
                                RemoteImage(
                                    imageUrl,
                                    commentary?.text,
                                    Modifier
                                        .fillMaxWidth()
                                        .height(imageHeight),
                                    alignment = Alignment.Center,
                                    contentScale = ContentScale.Crop,
                                )
                                if (pinned) {
                                    PinnedIndicator(
                                        Modifier
                                            .padding(16.dp)
                                            .align(Alignment.BottomStart)
                                    )
                                }
                            }
                            imageShown = true
                        } else if (imageUrl == null) {
                            // Without an image nothing needs to be waited for, so the content
                            // becomes visible as soon as the author block has been measured.
                            imageShown = true
                        }

                        Column(
                            Modifier
                                .fillMaxWidth()
                                .onGloballyPositioned {
                                    // Each measurement feeds the next pass; the extra 4 dp keeps
                                    // the value above zero even for an empty block.
                                    captionHeight = with(density) { it.size.height.toDp() } + 4.dp
                                }
                        ) {
                            if (commentary != null && hasText) {
                                // When the image is shown, the pin indicator is drawn over its
                                // bottom-left corner, so here it only replaces the spacer when
                                // there is no image.
                                if (!showImage && pinned) {
                                    PinnedIndicator(Modifier.padding(8.dp))
                                } else {
                                    Spacer(Modifier.height(16.dp))
                                }
                                // The caption is capped at the whole content height, not at what
                                // is left below the image.
                                CaptionSection(commentary, contentHeight, hasComments, hasImage)
                            }
                        }
                    }
                }
            }

            // Composed after the caption box but measured on the first pass, which unlocks the
            // caption and image above it.
            Column(
                Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned {
                        authorSectionHeight = with(density) { it.size.height.toDp() } + 4.dp
                    }
            ) {
                AuthorSection(commentary, authorAvatarUrl, authorDisplayName, authorPostDate, showFollow)
            }
        }
    }

    /**
     * Uses fixed heights instead of measurement. Image plus caption gives 300 + 150 = 450 dp. No
     * image and a 60-character caption gives 380 dp, and a 30-character caption gives 120 dp. An
     * image without a caption gives 300 dp. With neither, the empty column still takes 120 dp. The
     * author header sits below, outside this fixed height.
     */
    @Composable
    private fun ContentNGL(
        commentary: Commentary?,
        topImageUrl: String?,
        hasComments: Boolean,
        hasImage: Boolean,
        authorAvatarUrl: String?,
        authorDisplayName: String,
        authorPostDate: String,
        showFollow: Boolean,
    ) {
        val hasTopImage = topImageUrl != null
        val captionText = commentary?.text ?: ""
        val hasCaption = !commentary?.text.isNullOrEmpty()
        val imageHeight = 300.dp
        // With an image the caption gets 150 dp; without one, captions over 50 characters get 380
        // dp and shorter ones get 120 dp.
        val captionHeight = if (hasTopImage) {
            150.dp
        } else if (captionText.length > 50) {
            380.dp
        } else {
            120.dp
        }
        val totalHeight = if (hasTopImage && hasCaption) {
            imageHeight + captionHeight
        } else if (hasTopImage) {
            imageHeight
        } else {
            captionHeight
        }
        Column(Modifier.height(totalHeight)) {
            // ── The top image (if any) ─────────────────────────
            if (topImageUrl != null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(imageHeight)
                ) {
                    RemoteImage(
                        topImageUrl,
                        captionText,
                        Modifier
                            .fillMaxWidth()
                            .height(imageHeight),
                        alignment = Alignment.Center,
                        contentScale = ContentScale.Crop,
                    )
                    if (pinned) {
                        PinnedIndicator(
                            Modifier
                                .padding(16.dp)
                                .align(Alignment.BottomStart)
                        )
                    }
                }
            }

            // ── The caption ────────────────────────────────────
            if (commentary != null && !commentary.text.isNullOrEmpty()) {
                if (topImageUrl == null && pinned) {
                    PinnedIndicator(Modifier.padding(8.dp))
                } else {
                    Spacer(Modifier.height(16.dp))
                }
                CaptionSection(commentary, captionHeight, hasComments, hasImage)
            }
        }
        AuthorSection(commentary, authorAvatarUrl, authorDisplayName, authorPostDate, showFollow)
    }

    /**
     * Plain text without mentions is auto-sized between 20 sp and 32 sp when there are comments,
     * or 52 sp otherwise. Text with mentions goes to MentionText with clickable mentions. An empty
     * caption draws nothing. Captions allow 4 lines with an image and 12 without.
     */
    @Composable
    private fun CaptionSection(
        commentary: Commentary,
        maxHeight: Dp?,
        hasComments: Boolean,
        hasImage: Boolean
    ) {
        val text = commentary.text ?: ""
        // Parsed again only when the caption's commentary changes.
        val mentionedText = remember(commentary) { MentionedText.fromCommentary(commentary) }
        val hasMentions = mentionedText.mentions.isNotEmpty()
        val maxLines = if (hasImage) 4 else 12
        val onClick = { openFeedActions() }

        if (text.isNotEmpty() && !hasMentions) {
            val maxFontSize = if (hasComments) 32.sp else 52.sp
            val color = colorResource(R.color.text_primary)
            val style = AppStyles.Typography.display
            AutoSizeText(
                text,
                20.sp,
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight ?: 400.dp)
                    .padding(horizontal = 32.dp),
                maxHeight,
                color,
                style,
                maxFontSize,
                maxLines,
                lineHeightMultiplier = 1.45f,
                onClick = onClick,
                onOverflowClick = { openFeedActions() },
            )
        } else if (text.isNotEmpty()) {
            val modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp)
            val color = colorResource(R.color.text_primary)
            val styles = AppStyles.Typography
            val style = styles.body
            // Line height is 1.45 times the body font size, the same multiplier the auto-sized
            // path uses.
            val lineHeight = styles.body.fontSize * 1.45f
            val mentionStyle = styles.bodyBold
            val linkColor = colorResource(R.color.link)
            MentionText(
                mentionedText,
                modifier,
                style,
                color,
                maxHeight,
                maxLines,
                lineHeight,
                { selectedMention -> openMentionSection(commentary, selectedMention) },
                20.dp,
                linkColor,
                mentionStyle = mentionStyle,
                mentionsClickable = true,
                onClick = onClick,
                onOverflowClick = { openFeedActions() },
            )
        }
    }

    /**
     * Builds the callbacks for the author header. Follow toggles, mentions and profile opens go
     * through FollowRequests, section links open with source "layout", and details opens the share
     * action through the view model.
     */
    @Composable
    private fun AuthorSection(
        commentary: Commentary?,
        authorAvatarUrl: String?,
        authorDisplayName: String,
        authorPostDate: String,
        showFollow: Boolean,
    ) {
        // Leaves 24 dp between the body and the author header in both layouts.
        Spacer(Modifier.height(24.dp))
        val uid = FlipboardManager.instance.user.uid
        val onSectionOpen: (ValidSectionLink) -> Unit = { link ->
            openSectionLink(link)
        }
        val onFollowToggle: (Commentary) -> Unit = { commentary ->
            FollowRequests.showCommentOptions(
                commentary.id, commentary.authorId, commentary.authorUsername, commentary.service,
                section, item, this@StatusItemComposeView
            )
        }
        val onMentionClicked: (Commentary) -> Unit = { commentary ->
            FollowRequests.mentionUser(commentary.authorUsername, this@StatusItemComposeView)
        }
        val onProfileOpen: (Commentary) -> Unit = { commentary ->
            FollowRequests.openProfile(commentary.authorId, commentary.authorUsername, commentary.service)
        }
        val onDetails: () -> Unit = {
            feedActionsViewModel.handleShareAction(
                FeedItemNavContext(
                    flipboardActivity = findFlipboardActivity(),
                    section,
                    "layout",
                ),
                ShareOptions.Item(item, this@StatusItemComposeView),
            )
        }

        AuthorHeader(
            commentary,
            uid,
            authorAvatarUrl,
            authorDisplayName,
            authorPostDate,
            showFollow,
            onSectionOpen,
            onFollowToggle,
            onMentionClicked,
            onProfileOpen,
            onDetails,
        )
    }
}
