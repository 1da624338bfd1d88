package flipboard.gui.actionbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.google.android.gms.ads.MobileAds
import app.community.GroupJoinButton
import core.R
import app.experiments.ExperimentOverrides
import extensions.ColorUtils
import extensions.DrawableUtils
import extensions.LazyVar
import extensions.TextFormat
import flipboard.gui.ActionStrings
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.FollowedTopicNavigator
import flipboard.gui.section.ActionSheetConfig
import flipboard.gui.section.CommentOptions
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.FeedItemNavContext
import flipboard.gui.section.ItemViewHolder
import flipboard.gui.section.PreviewItem
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlapService
import flipboard.service.markItemsUnread
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageTracker
import app.ads2.ActivityContextHelper
import app.ads2.AppLog
import app.ads2.CacheManager
import app.ads2.FeedTextFormatter
import app.ads2.FollowRequests
import app.ads2.ImageSaveChecker
import app.ads2.ImageSaver
import app.ads2.NativeAdHelper
import app.ads2.SectionOpener

class FLToolbar : Toolbar {

    private val menuListeners = ArrayList<Toolbar.OnMenuItemClickListener>()
    private val dividerPaint = Paint()
    private var showNavigationIcon = false
    private var showUpButton = false
    private var inverted = false
    private var title: String? = null
    private var featureFlags = 0
    private var dividerHeight = resources.getDimensionPixelSize(R.dimen.divider_height)
    private var dividerInset = context.resources.getDimensionPixelSize(R.dimen.standard_margin)
    private var dividerColor = 0
    private var personalizeView: ImageView? = null
    private var adView: TextView? = null
    private var titleTextView: FLTextView? = null
    private var loadingIndicator: FLBusyView? = null
    private var customTitleView: View? = null
    private var followButton: FollowButton? = null
    private var usagePartnerId: String? = null
    private var titleTextAppearance = -1

    private var busyViewSize: Int by LazyVar { resources.getDimensionPixelSize(R.dimen.busy_view_size) }
    private val menuItemClickListener = Toolbar.OnMenuItemClickListener { dispatchMenuListeners(this, it) }
    /**
     * getActivity(this) runs while the view is being constructed, so the context must already
     * resolve to an activity. The view model is scoped to that activity and shared with everything
     * else using it.
     */
    private val feedActionsViewModel: FeedActionsViewModel by ActivityContextHelper.getActivity(this).viewModels()

    private val defaultDividerColor: Int
        get() = ColorUtils.getColor(context, if (inverted) R.color.divider_dark else R.color.divider)

    var dividerEnabled: Boolean = false
        set(value) {
            field = value
            applyDividerColor()
        }

    val isInverted: Boolean
        get() = inverted

    // returns FLTextView or custom title view
    val titleView: View?
        get() = this.titleTextView ?: this.customTitleView

    val navigationIconEnabled: Boolean
        get() = showNavigationIcon

    fun likeIcon(service: ConfigService, isLiked: Boolean): Drawable {
        val drawable = ColorUtils.getDrawable(context, CacheManager.getLikeIconRes(service, isLiked))
        val color =
            if (isLiked) ColorUtils.getColor(context, android.R.color.transparent) else if (inverted) -0x1 else -0x1000000
        return DrawableUtils.tint(drawable, color)
    }

    /**
     * The theme overlay has to be picked before the super constructor reads attributes. Only the
     * XML inverted attribute decides the overlay, so a toolbar inverted only through the theme's
     * toolbarInverted attribute still gets the regular overlay.
     */
    constructor(context: Context, attrs: AttributeSet) : super(
        createThemedContext(
            context,
            attrs,
            0
        ), attrs
    ) {
        readAttributes(attrs)
        initialize()
    }

    private fun readAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)
        showNavigationIcon = typedArray.getBoolean(R.styleable.FLToolbar_showNavigationIcon, showNavigationIcon)
        showUpButton = typedArray.getBoolean(R.styleable.FLToolbar_showUpButton, showUpButton)
        // Either source can turn inversion on. An XML value of false cannot turn off a theme-level
        // true.
        inverted = ColorUtils.getBooleanAttr(context, R.attr.toolbarInverted, false) ||
            typedArray.getBoolean(R.styleable.FLToolbar_inverted, inverted)
        title = typedArray.getString(R.styleable.FLToolbar_title) ?: title
        featureFlags = typedArray.getInt(R.styleable.FLToolbar_features, featureFlags)
        // The setter paints right away, using the divider color as it stands before the next line
        // reads the attribute. updateColors reapplies it afterwards.
        dividerEnabled = typedArray.getBoolean(R.styleable.FLToolbar_dividerEnabled, dividerEnabled)
        // Defaults to 0 when the attribute is absent. updateColors treats -1 as "use the default",
        // and -1 is also opaque white (0xFFFFFFFF), so a white value ends up as the default
        // divider color.
        dividerColor = typedArray.getColor(R.styleable.FLToolbar_dividerColor, dividerColor)
        dividerInset = typedArray.getDimensionPixelSize(R.styleable.FLToolbar_dividerInset, dividerInset)
        titleTextAppearance = typedArray.getResourceId(R.styleable.FLToolbar_titleTextAppearance, -1)
        typedArray.recycle()
    }

    fun initialize() {
        // This calls super directly because the override above filters by identity.
        super.setOnMenuItemClickListener(this.menuItemClickListener)
        setupNavigation()
        addOptionalViews()
        updateColors()

        addMenuListener { menuItem -> handleToolbarMenuItem(this, menuItem) }
    }

    /**
     * Add optional views based on feature flags.
     */
    private fun addOptionalViews() {
        // bits of the FLToolbar_features attribute
        val showHeadline = (featureFlags and 1) == 1
        // Feature bits are 1 headline, 2 follow button, 4 loading indicator and 8 personalize
        // button. For example, features=5 gives a headline plus a loading indicator.
        val showFollowButton = (featureFlags and 2) == 2
        val showLoadingIndicator = (featureFlags and 4) == 4
        val showPersonalizeButton = (featureFlags and 8) == 8
        val contentInsetStart = contentInsetStart

        // add views in the order they should appear in the view hierarchy
        if (showFollowButton && !FlipboardManager.instance.isPhoneLayout) {
            val followButton = FollowButton(ActivityContextHelper.getActivity(this))
            followButton.setInverted(inverted)
            val layoutParams = Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.CENTER_VERTICAL
            )
            layoutParams.marginEnd = resources.getDimensionPixelSize(R.dimen.form_margin_2)
            addView(followButton, layoutParams)
            this.followButton = followButton
        }

        if (showLoadingIndicator) {
            val indicator = FLBusyView(ActivityContextHelper.getActivity(this))
            indicator.visibility = View.GONE
            indicator.id = R.id.loading_indicator
            val indicatorLayoutParams =
                Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL)
            // The top and bottom margins reuse the start content inset.
            indicatorLayoutParams.setMargins(0, contentInsetStart, 0, contentInsetStart)
            addView(indicator, indicatorLayoutParams)
            loadingIndicator = indicator
        }

        if (showHeadline) {
            val textView = FLTextView(context)
            // When a text appearance is given, none of the default color, size, font or auto-size
            // settings below are applied.
            if (titleTextAppearance != -1) {
                TextViewCompat.setTextAppearance(textView, titleTextAppearance)
            } else {
                textView.setTextColor(
                    ColorUtils.getColor(
                        context,
                        if (inverted) R.color.header_text_inverted else R.color.header_text
                    )
                )
                textView.applyTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.text_size_xlarge)
                )
                textView.maxLines = 2
                // Font loading is skipped in the layout editor preview.
                if (!isInEditMode) {
                    textView.typeface =
                        ResourcesCompat.getFont(context, R.font.twkeverett_medium)
                }
                // Auto-size runs between text_size_minus_1 and text_size_xlarge in 1-unit steps.
                // The last argument, 0, is TypedValue.COMPLEX_UNIT_PX.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    textView, resources.getDimensionPixelSize(R.dimen.text_size_minus_1),
                    resources.getDimensionPixelSize(R.dimen.text_size_xlarge),
                    1, 0
                )
            }

            addView(textView, Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            ))
            titleTextView = textView
            // The XML title only shows when the headline is present. Without it, setTitle does
            // nothing and getTitle returns null.
            setTitle(title)
        }
        if (showPersonalizeButton) {
            val view = LayoutInflater.from(context).inflate(R.layout.toolbar_personalize, this, false)
            // The root of toolbar_personalize must be an ImageView, otherwise this cast throws.
            personalizeView = view as ImageView
            val imageParams = Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END
            )
            addView(personalizeView, imageParams)
        }
    }

    private fun updateColors() {
        if (followButton != null) {
            followButton!!.setInverted(inverted)
        }

        val textColor = ColorUtils.getColor(
            context,
            if (inverted) R.color.header_text_inverted else R.color.header_text
        )
        // This runs after addOptionalViews, so the header color replaces any color set by
        // titleTextAppearance.
        if (titleTextView != null) {
            titleTextView!!.setTextColor(textColor)
        }
        if (personalizeView != null) {
            personalizeView!!.imageTintList = ColorStateList.valueOf(textColor)
        }

        if (dividerColor == -1) {
            dividerColor = defaultDividerColor
        }
        if (dividerEnabled) {
            applyDividerColor()
        }
    }

    fun bindFollowButton(section: Section, navFrom: String) {
        if (followButton != null) {
            followButton!!.section = section
            followButton!!.feedId = section.remoteId
            followButton!!.from = navFrom
            followButton!!.visibility = View.VISIBLE
        }
    }

    fun setupPersonalizeButton(section: Section) {
        if (personalizeView != null) {
            // Each call replaces the click listener, so the last section bound wins.
            personalizeView!!.setOnClickListener { onPersonalizeClicked(personalizeView!!, section, it) }
            personalizeView!!.visibility = View.VISIBLE
        }
    }

    fun hidePersonalizeButton() {
        if (personalizeView != null) {
            personalizeView!!.visibility = View.GONE
        }
    }

    fun showAdView(section: Section, navFrom: String) {
        // The button is built only once. Later calls with another section just show the existing
        // button, which is still bound to the first section.
        if (adView == null) {
            val button = GroupJoinButton(ActivityContextHelper.getActivity(this), section, navFrom).joinButton

            adView = button
            val layoutParams = Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (if (FlipboardManager.instance.isRtl) Gravity.END else Gravity.START)
                    or Gravity.CENTER_VERTICAL
            )
            addView(adView, layoutParams)
        }

        if (adView != null) {
            adView!!.visibility = View.VISIBLE
        }
    }

    fun hideAdView() {
        if (adView != null) {
            adView!!.visibility = View.GONE
        }
    }

    fun setupDfpDebugMenu(section: Section?) {
        val adHints = section?.meta?.adHints
        val adUnit = if (adHints != null) NativeAdHelper.findDfpAdUnit(adHints) else null
        val adUnitId = adUnit?.unit_id

        // Both an ad unit id and the debug preference are required.
        if (adUnitId != null && GlobalPrefs.getSharedPreferences().getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) {
            inflateMenu(R.menu.toolbar_ad)

            addMenuListener { handleDebugMenuClick(this, adUnitId, it) }
        }
    }

    fun getLoadingIndicator(): FLBusyView {
        if (!hasLoadingIndicator()) {
            // This throws unless bit 4 was set in the features attribute.
            throw RuntimeException("No FLBusyView in this FLToolbar")
        }

        return loadingIndicator!!
    }

    private fun hasLoadingIndicator(): Boolean {
        return loadingIndicator != null
    }

    private fun setupNavigation() {
        if (navigationIconEnabled) {
            navigationIcon = DrawableUtils.tint(
                ColorUtils.getDrawable(context, R.drawable.ic_back),
                if (inverted) -0x1 else -0x1000000
            )
            setNavigationContentDescription(R.string.back_button)
            setNavigationOnClickListener { onNavigationClick(this, it) }
        } else {
            navigationIcon = null
        }

        // Use a custom view as the up button.
        if (showUpButton) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.action_bar_upbutton, this, false)
            val messageView = view.findViewById<View>(R.id.toolbar_up_text) as FLTextView
            messageView.text = FeedTextFormatter.buildReadMoreText(context)
            messageView.setTextColor(if (inverted) -0x1 else -0x1000000)
            // The up view is a custom title, so it replaces any view set through
            // setCustomTitleView.
            view.setOnClickListener { onUpClick(this, it) }

            setCustomView(view, Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            ))

            // In up-button mode the like item is dropped. Every remaining item is set to show as
            // action 0 (never), which moves it into the overflow.
            showItemsInOverflow()
        } else {
            logo = null
        }
    }

    private fun setCustomView(view: View, layoutParams: ViewGroup.LayoutParams) {
        // Only one custom title view is kept, and any previous one is removed first.
        removeCustomTitleView()

        customTitleView = view
        addView(view, layoutParams)
    }

    private fun showItemsInOverflow() {
        this.menu.removeItem(R.id.menu_like)
        (0 until menu.size()).forEach { menu.getItem(it).setShowAsAction(0) }
    }

    private fun removeCustomTitleView() {
        if (this.customTitleView != null) {
            removeView(this.customTitleView)
        }

        this.customTitleView = null
    }

    /**
     * Subtitles and external title appearances are ignored. The title lives only in titleTextView.
     */
    override fun setSubtitle(subtitleId: Int) {
    }

    override fun setSubtitleTextColor(color: Int) {
    }

    override fun setTitle(titleId: Int) {
        setTitle(resources.getString(titleId))
    }

    override fun getTitle(): CharSequence? {
        return if (this.titleTextView != null) {
            this.titleTextView!!.text
        } else null
    }

    override fun setTitle(title: CharSequence?) {
        if (this.titleTextView != null) {
            this.titleTextView!!.text = title
        }
    }

    override fun getSubtitle(): CharSequence? {
        return null
    }

    override fun setSubtitle(subtitle: CharSequence) {}

    override fun setSubtitleTextAppearance(context: Context, resId: Int) {}

    override fun setTitleTextAppearance(context: Context, resId: Int) {}

    // only the toolbar's own dispatcher is installed; other listeners go through addMenuListener
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // The check is by identity. Any other listener, even one wrapping the dispatcher, is
        // dropped without an error.
        if (listener === menuItemClickListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        if (dividerEnabled) {
            // The divider sits on the bottom edge inside the bottom padding and is shifted by the
            // scroll offset. For example, height 56, paddingBottom 0 and dividerHeight 1 give a
            // rectangle from y=55 to y=56, inset by dividerInset on both sides.
            val y = scrollY + height - paddingBottom - dividerHeight
            canvas.drawRect(
                (scrollX + dividerInset).toFloat(),
                y.toFloat(),
                (width + scrollX - dividerInset).toFloat(),
                (y + dividerHeight).toFloat(),
                dividerPaint
            )
        }
    }

    /**
     * Set visibility of menu item.
     */
    fun setMenuItemVisible(itemId: Int, visible: Boolean) {
        val item = menu.findItem(itemId)
        // Nothing happens when the visibility already matches, including the tint.
        if (item != null && item.isVisible != visible) {
            item.isVisible = visible

            // Tint is applied only when showing an item. A checked like item keeps its own color.
            if (visible && (item.itemId != R.id.menu_like || !item.isChecked)) {
                val icon = item.icon
                if (icon != null) {
                    item.icon = DrawableUtils.tint(icon, if (inverted) -0x1 else -0x1000000)
                }
            }
        }
    }

    fun setMenuItemShowAsAction(itemId: Int, visible: Boolean, showAsAction: Int) {
        val item = menu.findItem(itemId)
        if (item != null) {
            // showAsAction is applied even when the visibility does not change.
            item.setShowAsAction(showAsAction)
        }

        setMenuItemVisible(itemId, visible)
    }

    fun setMenuItemTitle(itemId: Int, title: String) {
        val item = menu.findItem(itemId)
        if (item != null) {
            item.title = title
        }
    }

    /**
     * Inflate menu XML resource.
     */
    override fun inflateMenu(menuRes: Int) {
        super.inflateMenu(menuRes)
        tintMenuIcons()
    }

    /**
     * Tint menu icons with the appropriate color.
     */
    fun tintMenuIcons() {
        val iconColor = if (inverted) -0x1 else -0x1000000

        (0 until menu.size())
            .map { menu.getItem(it) }
            .filterNot { it.itemId == R.id.menu_like && it.isChecked }
            .filter { it.icon != null }
            .forEach { it.icon = DrawableUtils.tint(it.icon, iconColor) }

        if (overflowIcon != null) {
            overflowIcon = DrawableUtils.tint(overflowIcon!!, iconColor)
        }
    }

    fun setupMenu(
        section: Section, feedItem: FeedItem, boardFlippable: Boolean,
        rootItem: FeedItem, navFrom: String, itemHasActions: Boolean
    ) {
        val service = FlipboardManager.instance.getConfigService("flipboard")

        val listener = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                // Returns quietly when the like item was removed from the menu.
                val likeMenuItem = menu.findItem(LIKE_MENU_ID) ?: return
                val liked = item.isLiked
                likeMenuItem.icon = likeIcon(service, liked)
            }
        }

        // The menu is rebuilt from toolbar_default and then trimmed. menuListeners is not cleared,
        // so handlers from earlier calls stay registered behind the newest one.
        menu.clear()
        ActivityContextHelper.getActivity(this).menuInflater.inflate(R.menu.toolbar_default, menu)

        if (rootItem.canShare(service)) {
            // findItem results are dereferenced, so toolbar_default must define the share, like,
            // reply and details ids.
            menu.findItem(SHARE_MENU_ID).setTitle(TextFormat.menuTitle(service.singularShareItemString()))
                .setIcon(CacheManager.getShareIcon(service))
        } else {
            menu.removeItem(SHARE_MENU_ID)
        }

        if (!rootItem.canShareLink) {
            menu.removeItem(SHARE_LINK_MENU_ID)
        }

        val isLoggedOutUser = FlipboardManager.instance.user.isLoggedOut
        if (rootItem.isLikeable && !isLoggedOutUser) {
            val liked = rootItem.isLiked
            menu.findItem(LIKE_MENU_ID)
                .setTitle(TextFormat.menuTitle(ActionStrings.getLikeText(ActivityContextHelper.getActivity(this), service)))
                .setIcon(likeIcon(service, liked)).isChecked = liked

            // The observer exists only between attach and detach events after this call. A toolbar
            // that is already attached gets no attach callback until it is re-attached.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    rootItem.addObserver(listener)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    rootItem.removeObserver(listener)
                }
            })
        } else {
            menu.removeItem(LIKE_MENU_ID)
        }

        if (feedItem.primaryItem.canReply && boardFlippable) {
            menu.findItem(REPLY_MENU_ID).setIcon(CacheManager.getReplyIcon(service))
        } else {
            menu.removeItem(REPLY_MENU_ID)
        }

        if (rootItem.canShareLink) {
            val menuItem = menu.findItem(DETAIL_MENU_ID)
            menuItem.title = TextFormat.menuTitle(resources.getString(R.string.details_button_text_v2))
            menuItem.setIcon(ExperimentOverrides.getCoreActionsTitleRes())
        } else {
            menu.removeItem(DETAIL_MENU_ID)
        }

        if (!ImageSaveChecker.canSaveFromItem(rootItem)) {
            menu.removeItem(SAVE_IMAGE_MENU_ID)
        }

        val links = rootItem.urls
        // The first entry of urls is used, falling back to sourceURL. A null or blank result
        // removes "view on web".
        val url = links?.firstOrNull() ?: rootItem.sourceURL
        if (url == null || url.isBlank()) {
            menu.removeItem(VIEW_ON_WEB_MENU_ID)
        }

        // Mark unread stays only if the item can be read and unread and is currently read.
        if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
            menu.removeItem(MARK_UNREAD_MENU_ID)
        }

        if (!itemHasActions) {
            menu.removeItem(MUTE_MENU_ID)
        }

        // && binds tighter than ||. The share sheet is removed when there are no actions, or when
        // the item can't be muted unless the topic locale matches and the section is a special
        // kind.
        if (!itemHasActions || !rootItem.canMute && !(FlipboardManager.instance.isTopicLocaleMatch() && section.isSpecialKind())) {
            menu.removeItem(SHARE_SHEET_MENU_ID)
        }

        setupDfpDebugMenu(section)

        addMenuListener { menuItem ->
            handleMenuItemClick(
                this,
                section,
                rootItem,
                navFrom,
                feedItem,
                menuItem
            )
        }

        // Icons are tinted once every icon above has been set, so the replaced share and reply
        // icons are covered too.
        tintMenuIcons()

        if (showUpButton) {
            showItemsInOverflow()
        }
    }

    private fun applyDividerColor() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    fun addMenuListener(listener: Toolbar.OnMenuItemClickListener) {
        // Index 0 means the newest listener is asked first. The listener added by setupMenu
        // therefore runs before the one added in initialize.
        menuListeners.add(0, listener)
    }

    /**
     * Turns off auto-sizing of the title text.
     */
    fun resetTitleStyle() {
        if (titleTextView != null) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(titleTextView!!, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        }
    }

    fun setFollowButtonVisibility(value: Int) {
        if (followButton != null) {
            followButton!!.visibility = value
        }
    }

    fun setInverted(inverted: Boolean) {
        // This only stores the flag. Colors, icons and the divider that were already applied are
        // not redone here.
        this.inverted = inverted
    }

    fun setCustomTitleView(resId: Int) {
        val view = LayoutInflater.from(context).inflate(resId, this, false)
        setCustomView(view, CUSTOM_TITLE_PARAMS)
    }

    fun setOptions(showNavigationIcon: Boolean, showUpButton: Boolean, usagePartnerId: String?) {
        this.showNavigationIcon = showNavigationIcon
        this.showUpButton = showUpButton
        this.usagePartnerId = usagePartnerId

        // This rebuilds the navigation icon and replaces any up-button custom view with the new
        // options.
        setupNavigation()
    }

    companion object {
        /**
         * This single LayoutParams instance is shared by the custom titles of every toolbar.
         */
        private val CUSTOM_TITLE_PARAMS = Toolbar.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER
        )
        val LIKE_MENU_ID = R.id.menu_like
        private val REPLY_MENU_ID = R.id.menu_reply
        private val SHARE_MENU_ID = R.id.menu_share
        private val SHARE_LINK_MENU_ID = R.id.menu_link
        private val DETAIL_MENU_ID = R.id.menu_details
        @JvmField
        val SAVE_IMAGE_MENU_ID = R.id.menu_save_to_photos
        private val VIEW_ON_WEB_MENU_ID = R.id.menu_view_on_web
        private val SHARE_SHEET_MENU_ID = R.id.menu_item_share_sheet
        private val MUTE_MENU_ID = R.id.menu_item_mute
        private val MARK_UNREAD_MENU_ID = R.id.menu_mark_unread

        private fun createThemedContext(context: Context, attrs: AttributeSet, defStyleAttr: Int): Context {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyleAttr, 0)
            val inverted = typedArray.getBoolean(R.styleable.FLToolbar_inverted, false)
            typedArray.recycle()

            val themeRes = if (inverted) R.style.InvertedThemeOverlay else R.style.ThemeOverlay
            return ContextThemeWrapper(context, themeRes)
        }

        private fun onPersonalizeClicked(
            imageView: ImageView,
            section: Section,
            view: View
        ) {
            BoardCustomizePresenter.show(
                ActivityContextHelper.getActivity(imageView),
                section,
                UsageEvent.MethodEventData.cover,
                "layout_nav_bar"
            ) { isFollow ->
                FollowedTopicNavigator.openFollowedTopic(
                    ActivityContextHelper.getActivity(imageView),
                    section,
                    "layout_nav_bar",
                    isFollow
                )
            }
        }

        private fun handleMenuItemClick(
            toolbar: FLToolbar,
            section: Section,
            rootItem: FeedItem,
            navFrom: String,
            feedItem: FeedItem,
            item: MenuItem
        ): Boolean {
            // Unknown ids return false so later listeners in menuListeners can handle them.
            var handledMenuId = true

            when (item.itemId) {
                SHARE_MENU_ID -> {
                    FollowRequests.shareItem(ActivityContextHelper.getActivity(toolbar), section, rootItem, navFrom)
                }
                SHARE_LINK_MENU_ID -> {
                    val navContext = FeedItemNavContext(
                        ActivityContextHelper.getActivity(toolbar),
                        section,
                        navFrom
                    )
                    val shareAction = ActionSheetConfig.ItemActionSheetConfig(rootItem)
                    toolbar.feedActionsViewModel.handleShareAction(navContext, shareAction)
                }
                LIKE_MENU_ID -> {
                    val navContext = FeedItemNavContext(
                        ActivityContextHelper.getActivity(toolbar),
                        section,
                        navFrom
                    )
                    val itemHolderWrapper = ItemViewHolder.ItemViewHolderWithItem(rootItem, toolbar)
                    toolbar.feedActionsViewModel.handleLikeAction(navContext, itemHolderWrapper)
                }

                REPLY_MENU_ID -> {
                    // Reply always reports "detail_button" as its source, whatever navFrom was
                    // passed.
                    val navContext = FeedItemNavContext(
                        ActivityContextHelper.getActivity(toolbar),
                        section,
                        "detail_button"
                    )
                    val viewModel = toolbar.feedActionsViewModel
                    val options = CommentOptions.ItemCommentOptions(feedItem)
                    viewModel.handleCommentAction(navContext, options)
                }
                DETAIL_MENU_ID -> {
                    val navContext = FeedItemNavContext(
                        ActivityContextHelper.getActivity(toolbar),
                        section,
                        "detail"
                    )
                    toolbar.feedActionsViewModel.handleFlipAction(
                        navContext,
                        PreviewItem.FeedItemPreview(
                            rootItem,
                            null,
                            rootItem.topicName
                        )
                    )
                }
                SAVE_IMAGE_MENU_ID -> ImageSaver.saveImageWithPermission(ActivityContextHelper.getActivity(toolbar), rootItem, section)
                VIEW_ON_WEB_MENU_ID -> {
                    FollowRequests.viewOnWeb(ActivityContextHelper.getActivity(toolbar), rootItem)
                    UsageTracker.createItemEvent(
                        UsageEvent.EventCategory.item,
                        UsageEvent.EventAction.tap_view_on_web,
                        section,
                        rootItem,
                        rootItem.service
                    ).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
                }

                SHARE_SHEET_MENU_ID -> {
                    val shareCommentary = FeedItemActions.buildReasonText(
                        ActivityContextHelper.getActivity(toolbar),
                        rootItem,
                        section, navFrom
                    )
                    FeedItemActions.showLessSheet(
                        ActivityContextHelper.getActivity(toolbar),
                        rootItem,
                        section, shareCommentary, navFrom
                    )
                }
                MUTE_MENU_ID -> FeedItemActions.showReportSheet(
                    ActivityContextHelper.getActivity(toolbar),
                    rootItem,
                    section,
                    navFrom
                )
                MARK_UNREAD_MENU_ID -> {
                    // The item is marked unread locally before the request. Both callbacks only
                    // log, so the local state is not reverted on failure.
                    rootItem.isRead = false
                    FlipboardManager.instance.apiClient.markItemsUnread(
                        FlipboardManager.instance.user,
                        section.remoteId,
                        listOf(rootItem),
                        object : FlapService.SectionActionCallback<Map<String, Any>> {
                            override fun notifySuccess(result: Map<String, Any>) {
                                if (AppLog.MAIN.isEnabled) {
                                    Log.i(AppLog.tag, "successfully mark unread item: ${rootItem.id}")
                                }
                            }

                            override fun notifyFailure(message: String?) {
                                if (AppLog.MAIN.isEnabled) {
                                    Log.w(AppLog.tag, "failed to mark unread item: ${rootItem.id}")
                                }
                            }

                        })
                }
                else -> handledMenuId = false
            }

            return handledMenuId
        }

        private fun handleDebugMenuClick(
            toolbar: FLToolbar,
            adUnitId: String,
            item: MenuItem
        ): Boolean {
            var handledMenuId = true

            when (item.itemId) {
                R.id.menu_item_debug_dfp -> {
                    // MobileAds is initialized before the debug menu for the ad unit is opened.
                    MobileAds.initialize(ActivityContextHelper.getActivity(toolbar))
                    MobileAds.openDebugMenu(ActivityContextHelper.getActivity(toolbar), adUnitId)
                }
                else -> handledMenuId = false
            }

            return handledMenuId
        }

        private fun dispatchMenuListeners(toolbar: FLToolbar, item: MenuItem): Boolean {
            var result = false
            // Listeners are asked in list order until one returns true. If the list is empty or
            // nothing handles the item, the result is false.
            for (listener in toolbar.menuListeners) {
                result = listener.onMenuItemClick(item)
                if (result) {
                    break
                }
            }

            return result
        }

        private fun handleToolbarMenuItem(toolbar: FLToolbar, item: MenuItem): Boolean {
            var handledMenuId = true

            when (item.itemId) {
                android.R.id.home -> ActivityContextHelper.getActivity(toolbar).navigateBack()
                R.id.menu_item_search -> ActivityContextHelper.getActivity(toolbar).openSearch(null, null)
                R.id.menu_item_settings -> {
                    val context = toolbar.context
                    FLPreferenceActivity.start(context)
                }
                else -> handledMenuId = false
            }

            return handledMenuId
        }

        private fun onNavigationClick(toolbar: FLToolbar, view: View) {
            ActivityContextHelper.getActivity(toolbar).navigateBack()
        }

        private fun onUpClick(toolbar: FLToolbar, view: View) {
            // With briefing plus, the flipboard app or store is opened and this activity finishes
            // with a custom transition. Otherwise the main intent carries usagePartnerId, which
            // may be null.
            if (FlipboardManager.instance.isBriefingPlus()) {
                val context = toolbar.context
                SectionOpener.openFlipboardOrStore(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
                ActivityContextHelper.getActivity(toolbar).overridePendingTransition(R.anim.top_to_bottom, R.anim.fade_out)
                ActivityContextHelper.getActivity(toolbar).finish()
            } else {
                val intent = ActivityContextHelper.getActivity(toolbar).createMainIntent("single_item_back")
                intent.putExtra("usage_partner_id", toolbar.usagePartnerId)
                ActivityContextHelper.getActivity(toolbar).startMainIntent(intent)
            }
        }
    }
}
