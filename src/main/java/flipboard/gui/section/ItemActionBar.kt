/*
 * A vertical bar that shows a feed item's like, comment, flip and share actions, its attribution,
 * an optional caption and a more button, built from the item action bar layout inflated in init.
 * bindItem must run first: it stores the item and section, sets which actions are enabled, fills
 * counts for observable items, binds attribution and caption, and routes every click through the
 * activity-scoped FeedActionsViewModel. Attaching to a window registers itemObserver and refreshes
 * counts, and detaching removes it. onMeasure hides the caption on short bars, and setInverted
 * restyles the children for dark backgrounds.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.activity.viewModels
import extensions.getColorCompat
import util.getThemeColor
import extensions.applyInvertedStyle
import util.findActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import resources.R.color as ColorRes
import resources.R.attr as DisplayMode
import resources.R.drawable as DrawableRes
import resources.R.id as IdRes
import resources.R.layout as LayoutRes
import services.Service

class ItemActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private val coreActionsBar: CoreActionsBar by bindView<CoreActionsBar>(this, IdRes.item_action_bar_core_actions)
    private val moreButton: FLChameleonImageView by bindView<FLChameleonImageView>(this, IdRes.item_action_bar_more_button)
    val attribution: ItemActionBarAttribution by bindView<ItemActionBarAttribution>(this, IdRes.item_action_bar_attribution)
    private val captionView: FLTextView by bindView<FLTextView>(this, IdRes.item_action_bar_caption)
    val commentBoxDecorationView: CommentBoxDecorationView by bindView<CommentBoxDecorationView>(this, IdRes.item_action_bar_comment_box_decoration)
    /**
     * One observer per bar, so the instance removed in onDetachedFromWindow is the same one added
     * in onAttachedToWindow.
     */
    private val itemObserver = CommentaryChangeListener2(this)
    var section: Section? = null
    private var inverted = false

    /**
     * Scoped to the activity that holds this view, so every bar in that activity shares one view
     * model.
     */
    private val feedActionsViewModel: FeedActionsViewModel by findActivity(this).viewModels<FeedActionsViewModel>()

    init {
        LayoutInflater.from(context).inflate(LayoutRes.item_action_bar, this)
        orientation = VERTICAL

        setBackgroundResource(DrawableRes.item_action_bar_background)
    }

    /**
     * Like and flip counts depend on whether the current section is a special kind, and a null
     * section counts as not special. bindItem therefore stores section before calling this.
     */
    private fun applyCommentaryCounts(item: FeedItem) {
        val commentary = item.commentary
        with(coreActionsBar.coreActionStates) {
            likeState.count = commentary.likeCount(this@ItemActionBar.section?.isSpecialKind() == true)
            likeState.isSelected = item.isLiked()
            commentState.count = commentary.commentCount()
            flipState.count = commentary.shareCount(this@ItemActionBar.section?.isSpecialKind() == true)
        }
    }

    private fun updateBarStyle() {
        coreActionsBar.isBackgroundAlwaysDark = inverted
        moreButton.applyInvertedStyle(inverted, false)
    }

    private fun onCaptionClicked(section: Section, item: FeedItem, view: View) {
        feedActionsViewModel.handleCommentAction(
            FeedItemNavContext(findActivity(this), section, "layout_item"),
            CommentOptions.ItemCommentOptions(item = item, expandCaptionOnOpen = true),
        )
    }

    private fun onMoreClicked(section: Section, item: FeedItem, view: View) {
        feedActionsViewModel.handleArticleAction(
            FeedItemNavContext(findActivity(this), section, "layout"),
            FlipActionBarConfig.ItemFlipActionBarConfig(item, view),
        )
    }

    fun bindItem(section: Section, item: FeedItem, container: View) {
        this.item = item
        this.section = section
        // Items without a social service name use the "flipboard" config service.
        val service = item.socialServiceName() ?: "flipboard"
        configService = FlipboardManager.instance.getConfigService(service)

        with(coreActionsBar.coreActionStates) {
            likeState.isEnabled = item.isLikeable() && !FlipboardManager.instance.user.hasLikesDisabled()
            likeState.isSpecialKind = section.isSpecialKind()
            commentState.isEnabled = true
            flipState.isEnabled = item.canShareLink
            flipState.isSpecialKind = section.isSpecialKind()
            shareState.isEnabled = item.canShareUrl()
        }

        updateBarStyle()

        // Only items with a social activity id, or from the flipboard service, get counts and an
        // observer. For example, a flipboard item with a null socialActivityId is still observed.
        // For any other item, the attach and detach hooks do nothing.
        observesItem = item.socialActivityId != null || item.service == Service.flipboard.name
        if (observesItem) {
            applyCommentaryCounts(item)
        }

        // The attribution binders return a FeedItem whose plain text becomes the caption. When
        // attribution is hidden, bindCaption gets nulls: this clears the caption, hides the
        // decoration and drops the click listener. INVISIBLE still keeps the attribution's space
        // in the layout.
        var attributionText: FeedItem? = null
        when {
            item.hasItemActionBarAttribution() -> {
                attribution.visibility = View.VISIBLE
                attributionText = attribution.bindItemAttribution(section, item)
            }
            item.isStatus -> {
                attribution.visibility = View.VISIBLE
                attributionText = attribution.bindStatusAttribution(section, item)
            }
            else -> attribution.visibility = View.INVISIBLE
        }

        bindCaption(attributionText, attributionText?.getPlainText())

        // The providers capture this call's section, item and container and build their values
        // only when an action is clicked. Each rebind replaces the handler, so stale items are not
        // acted on.
        coreActionsBar.onCoreActionClick = feedActionsViewModel.createActionHandler(
            provideContext = {
                FeedItemNavContext(
                    flipboardActivity = findActivity(this@ItemActionBar),
                    section = section,
                    navFrom = "layout"
                )
            },
            provideLikeInfo = {
                ItemViewHolder.ItemViewHolderWithItem(item = item, itemView = container)
            },
            provideCommentInfo = {
                CommentOptions.ItemCommentOptions(item = item, expandCaptionOnOpen = item.isStatus)
            },
            provideFlipInfo = {
                PreviewItem.FeedItemPreview(
                    item = item,
                    viewForItemPreview = container,
                    topicName = item.topicName
                )
            },
            provideShareInfo = {
                ActionSheetConfig.ItemActionSheetConfig(item = item)
            }
        )

        moreButton.setOnClickListener { view -> onMoreClicked(section, item, view) }
    }

    fun bindCaption(item: FeedItem?, caption: String?) {
        // hide caption for retweet text
        captionView.text = if (item == null || !item.isRetweetText) caption else null
        // show the comment box decoration only when there is a caption
        showCommentBoxDecoration = caption != null

        // make the whole caption view clickable when item, section and caption are present
        val section = this.section
        // The property is copied into a local val so the null check holds inside the listener and
        // the listener keeps the section from the time it was bound.
        if (item == null || section == null || caption == null) {
            captionView.setOnClickListener(null)
        } else {
            captionView.setOnClickListener { view -> onCaptionClicked(section, item, view) }
        }
    }

    /**
     * Set by bindItem and read by the attach and detach hooks. It stays null until the first bind,
     * so attaching before then adds no observer.
     */
    var item: FeedItem? = null
    private var configService: ConfigService? = null
    private var observesItem = false

    // the setter only toggles the decoration's visibility
    var showCommentBoxDecoration = false
        set(show) {
            commentBoxDecorationView.visibility = if (show) View.VISIBLE else View.GONE
        }

    /**
     * Counts are read again here because the item may have changed while no observer was
     * registered.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (observesItem) {
            item?.let { item ->
                item.addObserver(itemObserver)
                applyCommentaryCounts(item)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (observesItem) {
            item?.removeObserver(itemObserver)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // 300dp converted to pixels for this screen. At density 2.0 this gives 600px, so a 500px
        // height spec hides the caption.
        val thresholdInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics)

        // only show the caption when the view is tall enough and the caption has text
        var showCaption = height > thresholdInPixels && captionView.text.isNotEmpty()

        // Visibility is decided before super.onMeasure so the children are measured with the
        // caption already shown or gone. Because the size comes from the spec whatever its mode,
        // an UNSPECIFIED spec with size 0 hides the caption.
        captionView.visibility = if (showCaption) View.VISIBLE else View.GONE
        showCommentBoxDecoration = showCaption

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setInverted(v: Boolean) {
        // Returning early on an unchanged value skips restyling every child.
        if (v == inverted) {
            return
        }

        inverted = v
        updateBarStyle()

        // Inverted bars use the fixed text_inverted colour, while normal bars take text_primary
        // from the current theme.
        val color = if (v) {
            context.getColorCompat(ColorRes.text_inverted)
        } else {
            context.getThemeColor(DisplayMode.text_primary)
        }

        attribution.setInverted(inverted)
        captionView.setTextColor(color)
        captionView.applyInverted(v)
        commentBoxDecorationView.setInverted(v)
    }

    companion object {
        /** Shows the current like, comment and flip counts of [item] on [bar]. */
        @JvmStatic
        fun refreshCounts(bar: ItemActionBar, item: FeedItem) {
            // Delegates to the private method, so the like and flip counts use the section last
            // bound to the given bar.
            bar.applyCommentaryCounts(item)
        }
    }
}
