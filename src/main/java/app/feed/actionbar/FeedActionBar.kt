/*
 * Custom action bar that places a back button at the start edge, a container of action buttons at
 * the end edge, and either a centered brand button or a section title between them. onMeasure
 * sizes the back button and the buttons container first and passes their combined width to the
 * middle views; onLayout then places them, keeping the title clear of the buttons. bindSection
 * picks between the brand-button mode and the title mode, sets the masthead logo or title text,
 * and chooses which action buttons show. updateFollowAndPersonalizeButtons then picks among
 * follow, invite and personalize. An invite click builds a share link off the main thread and
 * opens each result as an activity.
 */
package app.feed.actionbar

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ads2.CacheManager
import app.ads2.FeedTextFormatter
import app.ads2.ImageManager
import util.findActivity
import app.ads2.formatTitle
import app.experiments.ExperimentOverrides
import app.theme.getThemeBoolean
import util.getThemeColor
import app.theme.toColorFilter
import com.flipboard.data.models.BranchProperties
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import usage.UsageTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/**
 * Views are arranged by hand in onMeasure and onLayout rather than by the inflated layout's own
 * rules.
 */
class FeedActionBar(context: Context) : MarginViewGroup(context) {

    val backButton: View
    val flipboardButton: View
    val sectionTitleView: View
    private val headerTitle: TextView
    private val headerTitleImage: FLMediaView
    private val buttonsContainer: View
    val personalizeButton: View
    val inviteButton: View
    val shareButton: View
    val flipButton: ImageView
    /**
     * Bound to the compose button id; it is shown only when the user manages a non-bundle header
     * section.
     */
    val zenveVikButton: View
    val followButton: FollowButton
    val overflowButton: View

    init {
        // Inflating attaches the layout's children to this view, so every findViewById below
        // depends on it running first.
        LayoutInflater.from(context).inflate(R.layout.feed_action_bar, this)
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.action_bar_height)
        )

        setBackgroundColor(context.getThemeColor(R.attr.backgroundDefault))

        backButton = findViewById(R.id.package_action_bar_back_button)

        // Inside apply, findViewById runs on the flipboard button itself, so the title is looked
        // up only within that button's subtree.
        flipboardButton = findViewById<View>(R.id.flipboard_button).apply {
            val primaryTitleView = findViewById<TextView>(R.id.flip_feature_primary_title)
            primaryTitleView.text = FeedTextFormatter.buildReadMoreText(primaryTitleView.context)
            primaryTitleView.setTextColor(primaryTitleView.context.getThemeColor(R.attr.textPrimary))
        }

        // As above, the icon is looked up inside the section header layout and tinted with the
        // primary text color.
        sectionTitleView = findViewById<View>(R.id.section_header_layout).apply {
            val sectionTitleIcon = findViewById<ImageView>(R.id.section_title_icon)
            sectionTitleIcon.setColorFilter(this.context.getThemeColor(R.attr.textPrimary).toColorFilter())
        }

        headerTitle = findViewById(R.id.header_title)
        headerTitleImage = findViewById(R.id.header_title_image)
        buttonsContainer = findViewById(R.id.package_action_bar_buttons_container)

        personalizeButton = findViewById(R.id.package_action_bar_personalize_button)
        inviteButton = findViewById(R.id.package_action_bar_invite_button)
        shareButton = findViewById(R.id.package_action_bar_share_button)
        flipButton = findViewById<ImageView>(R.id.flip_button).apply {
            setImageResource(ExperimentOverrides.coreActionsTitleRes)
        }
        zenveVikButton = findViewById(R.id.package_action_bar_flip_compose_button)
        followButton = findViewById(R.id.package_action_bar_follow_button)

        overflowButton = findViewById(R.id.package_action_bar_overflow_button)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom

        // Bounds are turned into local coordinates: layoutRight and layoutBottom are the inner
        // right and bottom edges after padding.
        val layoutRight = right - left - paddingRight
        val layoutBottom = bottom - top - paddingBottom

        val isRTL = layoutDirection == LAYOUT_DIRECTION_RTL

        val layoutHelper = MarginViewGroup

        // The start edge is the right inner edge in RTL and the left one otherwise. The value
        // returned for the back button is not kept, so the title's position below does not take
        // the back button into account.
        var currentRight = if (isRTL) layoutRight else paddingLeft
        layoutHelper.layoutAtStart(
            backButton,
            currentRight,
            paddingTop,
            layoutBottom,
            Gravity.CENTER_VERTICAL,
            isRTL
        )

        // currentRight starts at the end inner edge and is shifted by what layoutAtEnd returns;
        // the title code below uses the result as the buttons' inner edge, which the title must
        // not cross.
        currentRight = if (isRTL) paddingLeft else layoutRight
        currentRight += layoutHelper.layoutAtEnd(
            buttonsContainer,
            currentRight,
            paddingTop,
            layoutBottom,
            Gravity.CENTER_VERTICAL,
            isRTL
        )

        if (flipboardButton.visibility == View.VISIBLE) {
            layoutHelper.layoutCentered(flipboardButton, paddingLeft, paddingTop, layoutRight, layoutBottom)
        } else {
            // Center the title, but never let it overlap the buttons
            val availableSpace = layoutRight - paddingLeft
            val sectionTitleWidth = layoutHelper.getOuterWidth(sectionTitleView)
            val excessAvailableSpace = (availableSpace - sectionTitleWidth) / 2
            val titleStart: Int
            if (isRTL) {
                // In RTL the title's end edge is on the left, so max keeps it to the right of the
                // buttons.
                titleStart = max(currentRight, paddingLeft + excessAvailableSpace)
            } else {
                titleStart = min(currentRight, layoutRight - excessAvailableSpace)
            }
            layoutHelper.layoutAtEnd(
                sectionTitleView,
                titleStart,
                paddingTop,
                layoutBottom,
                Gravity.CENTER_VERTICAL,
                isRTL
            )
        }
    }

    /**
     * The back button and the buttons container are measured first because their widths are passed
     * as used width to the brand button and the title, which then fit in the space left over. The
     * bar always reports exactly the sizes given by the specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildNoMargins(backButton, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(buttonsContainer, widthMeasureSpec, heightMeasureSpec)
        val layoutHelper = MarginViewGroup
        val backButtonWidth = layoutHelper.getOuterWidth(backButton)
        val w = layoutHelper.getOuterWidth(buttonsContainer) + backButtonWidth
        measureChildWithMargins(flipboardButton, widthMeasureSpec, w, heightMeasureSpec, 0)
        measureChildWithMargins(sectionTitleView, widthMeasureSpec, w, heightMeasureSpec, 0)
        setMeasuredDimension(
            View.MeasureSpec.getSize(widthMeasureSpec),
            View.MeasureSpec.getSize(heightMeasureSpec)
        )
    }

    fun setNavFrom(from: String) {
        followButton.from = from
    }

    /** Where the bar's follow actions are reported as coming from. */
    var navFrom: String
        get() = followButton.from
        @JvmName("assignNavFrom") set(value) = setNavFrom(value)

    /** The user followed or unfollowed [section]: the bar's follow and personalize buttons show it. */
    fun refreshFollowState(section: Section) {
        updateFollowAndPersonalizeButtons(section)
    }

    /**
     * The header is taken from parentSection when there is one, otherwise from section. With
     * hideCoreActions, only the brand button shows. Otherwise the title shows, chosen in this
     * order: a valid masthead logo, then the parent title joined with the matching topic label,
     * then the formatted title of a topic section, then the plain display title.
     */
    fun bindSection(section: Section, parentSection: Section?, topicsJsonArray: List<ValidSectionLink>?, hideCoreActions: Boolean) {
        val headerSection = parentSection ?: section
        if (hideCoreActions) {
            buttonsContainer.visibility = View.GONE
            sectionTitleView.visibility = View.GONE
            flipboardButton.visibility = View.VISIBLE
        } else {
            buttonsContainer.visibility = View.VISIBLE
            sectionTitleView.visibility = View.VISIBLE
            flipboardButton.visibility = View.GONE
            // When the theme's action_bar_override is true, the light logo is used; otherwise the
            // dark one.
            val image = if (context.getThemeBoolean(R.attr.action_bar_override, false)) {
                headerSection.meta.mastheadLogoLight
            } else {
                headerSection.meta.mastheadLogoDark
            }
            if (image != null && image.hasValidUrl()) {
                headerTitle.visibility = View.GONE
                headerTitleImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                val imageManager = ImageManager.from(headerTitleImage.context)
                val imageRequestBuilder = imageManager.newBuilder(image)
                imageRequestBuilder.build().into(headerTitleImage)
                headerTitleImage.visibility = View.VISIBLE
            } else if (parentSection != null && topicsJsonArray != null) {
                // Example: a parent titled "Tech" and a topic link with section's remoteId titled
                // "AI" give "Tech:\nAI". If the label equals "Tech", or no link matches, only
                // "Tech" is shown.
                var topic = parentSection.displayTitle
                val topicSectionLink = topicsJsonArray.find { sectionLink ->
                    sectionLink.remoteId == section.remoteId
                }
                val topicLabel = topicSectionLink?.title
                if (topicLabel != null && topicLabel != topic) {
                    topic = "$topic:\n$topicLabel"
                }
                // Only topic parents get their title run through formatTitle.
                if (parentSection.isTopic()) {
                    headerTitle.text = topic?.formatTitle()
                } else {
                    headerTitle.text = topic
                }
                headerTitle.setTextColor(headerTitle.context.getThemeColor(R.attr.textPrimary))
                headerTitle.visibility = View.VISIBLE
                headerTitleImage.visibility = View.GONE
            } else if (section.isTopic()) {
                val topic = section.displayTitle
                headerTitle.text = topic?.formatTitle()
                headerTitle.setTextColor(headerTitle.context.getThemeColor(R.attr.textPrimary))
                headerTitle.visibility = View.VISIBLE
                headerTitleImage.visibility = View.GONE
            } else {
                headerTitle.text = section.displayTitle
                headerTitle.setTextColor(headerTitle.context.getThemeColor(R.attr.textPrimary))
                headerTitle.visibility = View.VISIBLE
                headerTitleImage.visibility = View.GONE
            }

            // Bundles show share and flip and always hide compose; other sections hide share and
            // flip and show compose only if the current user manages the header section.
            if (headerSection.isBundle()) {
                shareButton.visibility = View.VISIBLE
                flipButton.visibility = View.VISIBLE
                zenveVikButton.visibility = View.GONE
            } else {
                shareButton.visibility = View.GONE
                flipButton.visibility = View.GONE
                val user = FlipboardManager.instance.user
                zenveVikButton.visibility = if (headerSection.isManagedBy(user)) View.VISIBLE else View.GONE
            }
            // Follow and personalize state is based on the header section, not the child section.
            updateFollowAndPersonalizeButtons(headerSection)
        }
    }

    /**
     * Bundles hide follow, personalize and invite. Otherwise invite needs personalize to be
     * enabled, a non-guest user who follows the author of a topic section, a "flipboard" account
     * and a display title. Follow shows only when invite does not, the user can follow the section
     * and the user is not muted. The follow branch always hides personalize, so follow and
     * personalize are never both visible.
     */
    fun updateFollowAndPersonalizeButtons(section: Section) {
        if (section.isBundle()) {
            followButton.visibility = View.GONE
            personalizeButton.visibility = View.GONE
            inviteButton.visibility = View.GONE
        } else {
            val flipboardManager = FlipboardManager.instance
            val user = flipboardManager.user
            val personalizeForAuthorTopics = !user.isGuest && section.isTopic() && section.isFollowingAuthor
            val flipboardAccount = user.getAccount("flipboard")
            val authorDisplayName = section.displayTitle
            val shouldShowInviteButton = flipboardManager.isPersonalizeEnabled && personalizeForAuthorTopics && section.isTopic()
                && flipboardAccount != null
                && authorDisplayName != null
            val shouldShowFollowButton = !shouldShowInviteButton && section.canFollow(user) && !user.isMuted
            followButton.visibility = if (shouldShowFollowButton) View.VISIBLE else View.GONE
            inviteButton.visibility = if (shouldShowInviteButton) View.VISIBLE else View.GONE
            if (shouldShowFollowButton) {
                (user.findSection(section.remoteId) ?: section).let {
                    followButton.setSection(it)
                    followButton.feedId = it.remoteId
                }
                personalizeButton.visibility = View.GONE
            } else {
                // Personalize shows only for topics and for boards that are not root boards.
                // Example: a root board hides it, a child board shows it.
                val shouldHidePersonalizeButton = !section.isTopic() && !(section.isBoard() && !section.isRootBoard())
                personalizeButton.visibility = if (shouldHidePersonalizeButton) View.GONE else View.VISIBLE
                // The null checks are repeated so the values are smart-cast to non-null types for
                // the click callback.
                if (shouldShowInviteButton && authorDisplayName != null && flipboardAccount != null) {
                    inviteButton.setOnClickListener {
                        onPersonalizeClick(section, flipboardAccount, user, authorDisplayName)
                    }
                }
            }
        }
    }

    /**
     * Logs the click, then on an IO coroutine in GlobalScope, which is not tied to this view's
     * lifetime, asks FlipboardManager for a link flow built from the section and account details.
     * Each value the flow emits is started as an activity on the main thread, and a "loading"
     * state is tracked each time.
     */
    private fun onPersonalizeClick(section: Section, flipboardAccount: Account, user: User2, authorDisplayName: String) {
        UsageTracker.trackPersonalizeClick(findActivity())
        GlobalScope.launch(Dispatchers.IO) {
            val flipboardManager = FlipboardManager.instance
            val branchLinkFlow = flipboardManager.createBranchLinkFlow(context,
                BranchProperties(
                    CacheManager.getAuthStrippedRemoteId(section.remoteId),
                    flipboardAccount.userService?.profileSection?.remoteid
                        ?: (flipboardAccount.userService?.service ?: flipboardAccount.service),
                    user.uid,
                    flipboardAccount.name,
                    authorDisplayName,
                    flipboardAccount.profileImageUrl,
                    "",
                    section.meta.sourceURL
                )
            )
            branchLinkFlow.collect {
                // Starting the activity and tracking state both happen on the main dispatcher, not
                // the IO one that collects the flow.
                withContext(Dispatchers.Main) {
                    context.startActivity(it)
                    UsageTracker.trackState(findActivity(), "loading")
                }
            }
        }
    }
}
