/*
 * Builds a collapsible profile header that stacks an avatar, a name, a handle-and-followers row
 * and a bio over a background card. Text and images arrive through bindAccount, which reads the
 * signed-in account, or bindSection, which reads a section's profile link; the follower count
 * comes separately through setFollowersCount. onMeasure derives collapseRange and scaleFactor, and
 * onLayout derives the avatar offsets. When the parent is an AppBarLayout, OffsetChangedListener
 * reads all of these to shrink the avatar and slide it onto a placeholder as the bar collapses.
 * Measure and layout must therefore run before offsets arrive, or the defaults are used.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import toolbox.lerp
import extensions.setTextOrHide
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.lazyDimenFromView
import flipboard.gui.section.AvatarDrawables
import flipboard.service.AppManager
import flipboard.service.Section
import app.ads2.ImageManager
import kotlin.math.min
import resources.R

/**
 * View containing a user's profile information, such as their bio and avatar image.
 */
class ProfileHeaderView(context: Context, attrs: AttributeSet) : MarginViewGroup(context, attrs) {
    private var profileClickListener: (() -> Unit)? = null
    private var followersClickListener: (() -> Unit)? = null
    private val avatarImageViewPlaceholder: View by bindView(R.id.profile_header_avatar_image_placeholder)
    private val avatarImageView: ImageView by bindView(R.id.profile_header_avatar_image)
    private val cardView: View by bindView(R.id.profile_header_card_view)
    private val nameTextView: TextView by bindView(R.id.profile_header_name)
    private val usernameAndFollowersCountLayout: View by bindView(R.id.profile_header_username_and_followers_count_layout)
    private val usernameTextView: TextView by bindView(R.id.profile_header_username)
    private val followersCountSeparatorView: View by bindView(R.id.profile_header_bio_followers_count_separator)
    private val followersCountTextView: TextView by bindView(R.id.profile_header_followers_count)
    private val bioTextView: TextView by bindView(R.id.profile_header_bio)
    /**
     * Set in onMeasure to minimumHeight minus measuredHeight, so it is negative whenever the
     * expanded header is taller than its collapsed height. For example, 56 minus 300 gives -244.
     */
    private var collapseRange = 0f
    private val profileAvatarSize: Int by lazyDimenFromView(R.dimen.profile_avatar_size)
    private val profileButtonsIconSize: Int by lazyDimenFromView(R.dimen.profile_buttons_icon_size)
    private val verifiedIconPadding: Int by lazyDimenFromView(R.dimen.verified_icon_spacing)

    // layout offsets set in onLayout(). used to correctly center the avatar image when it's scaled.
    private var avatarOffsetX = 0
    private var avatarOffsetY = 0

    /**
     * Stays 1 until a measure pass sees a positive avatar width. For example, a 24px icon over a
     * 96px avatar gives 0.25.
     */
    private var scaleFactor = 1f

    /**
     * Falls back to the guest string as the name when no account is stored under "flipboard". In
     * that case handle, bio and avatar URL stay null.
     */
    fun bindAccount(context: Context) {
        val account = AppManager.instance.user.getAccount("flipboard")

        var avatarUrl: String? = null
        var username: String? = null
        var handle: String? = null
        var description: String? = null
        // The run block ends in an assignment and returns Unit, so the elvis branch runs only when
        // account itself is null.
        account?.run {
            avatarUrl = account.profileImageUrl
            username = account.name
            handle = "@${account.screenname}"
            description = account.userService?.description
        } ?: run {
            username = context.getString(R.string.guest)
        }

        // The generated avatar is the loading placeholder when a URL exists and the final image
        // otherwise. For a guest it is built from a null name.
        val placeholderBitmap = AvatarDrawables.defaultAvatar(context, account?.name, profileAvatarSize)
        if (avatarUrl != null) {
            ImageManager.newBuilder(context)
                .defaultBorder()
                .placeholder(placeholderBitmap)
                .loadUrl(avatarUrl)
                .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderBitmap)
        }
        setTextOrHide(nameTextView, username)
        setTextOrHide(usernameTextView, handle)
        setTextOrHide(bioTextView, description)
    }

    /**
     * Every field except authorName comes from profileSectionLink, so a section without one shows
     * only the name and the generated avatar.
     */
    fun bindSection(section: Section) {
        val authorName = section.authorName
        val profileSectionLink = section.meta.profileSectionLink
        val avatarImage = profileSectionLink?.image
        val verifiedType = profileSectionLink?.verifiedType
        val authorHandle = profileSectionLink?.let { "@${it.username}" }
        val description = profileSectionLink?.description

        val placeholderBitmap = AvatarDrawables.defaultAvatar(context, authorName, profileAvatarSize)
        if (avatarImage != null) {
            ImageManager.newBuilder(context).defaultBorder().placeholder(placeholderBitmap).loadImage(avatarImage)
                .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderBitmap)
        }
        setTextOrHide(nameTextView, authorName)
        // A non-null verifiedType adds the small verified icon at the end of the name, separated
        // by verifiedIconPadding.
        if (verifiedType != null) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_verified_small,
                0
            )
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        }
        setTextOrHide(usernameTextView, authorHandle)
        setTextOrHide(bioTextView, description)
    }

    var onFollowersClickListener: (() -> Unit)?
        get() = followersClickListener
        set(listener) {
            followersClickListener = listener
        }

    /** Calls [listener] when the followers count is tapped (same as [onFollowersClickListener]). */
    @JvmName("listenToFollowersClicks")
    fun setOnFollowersClickListener(listener: () -> Unit) {
        followersClickListener = listener
    }

    var onProfileClickListener: (() -> Unit)?
        get() = profileClickListener
        set(listener) {
            profileClickListener = listener
        }

    /**
     * A single instance is kept so that onDetachedFromWindow removes exactly the listener added on
     * attach.
     */
    private val offsetListener = OffsetChangedListener()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        when (val parent = parent) {
            is AppBarLayout -> parent.addOnOffsetChangedListener(offsetListener)
        }
    }

    /**
     * Unregisters before calling super, mirroring the attach order.
     */
    override fun onDetachedFromWindow() {
        when (val parent = parent) {
            is AppBarLayout -> parent.removeOnOffsetChangedListener(offsetListener)
        }
        super.onDetachedFromWindow()
    }

    /**
     * Each stacked child starts where the previous one ended, because the height returned by
     * layoutChildAtTop is added to currentTop. The card shares the first row's top without
     * advancing it. The bio is last, so its height is not added.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val right = r - l - paddingRight

        var currentTop = paddingTop

        // The card is laid out behind the content and does not take up vertical space.
        HELPER.layoutChildAtTop(cardView, currentTop, paddingLeft, right, Gravity.CENTER_HORIZONTAL)

        currentTop += HELPER.layoutChildAtTop(avatarImageView, currentTop, paddingLeft, right, Gravity.START)
        currentTop += HELPER.layoutChildAtTop(nameTextView, currentTop, paddingLeft, right, Gravity.START)
        currentTop += HELPER.layoutChildAtTop(usernameAndFollowersCountLayout, currentTop, paddingLeft, right, Gravity.START)
        HELPER.layoutChildAtTop(bioTextView, currentTop, paddingLeft, right, Gravity.START)

        // The placeholder sits at the start edge, centred vertically between 0 and minimumHeight,
        // which is the area left visible once the bar is collapsed. In RTL the right content edge
        // is passed as the start.
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val placeholderLeft = if (rtl) right else paddingLeft
        HELPER.layoutAtStart(
            avatarImageViewPlaceholder,
            placeholderLeft,
            0,
            minimumHeight,
            Gravity.CENTER_VERTICAL,
            rtl
        )

        // The offset moves the avatar's centre onto the placeholder's centre, because scaling
        // happens about the view's pivot. For example, in LTR with both left edges at 16, a 24px
        // placeholder and a 96px avatar give 0 + (24 - 96) / 2 = -36.
        avatarOffsetX = if (rtl) {
            avatarImageViewPlaceholder.right - avatarImageView.right - (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        } else {
            avatarImageViewPlaceholder.left - avatarImageView.left + (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }
        // The same centring is applied vertically, using integer division of the height
        // difference.
        avatarOffsetY = avatarImageViewPlaceholder.top - avatarImageView.top + (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
    }

    /**
     * The AppBarLayout reports offsets from 0 down to negative values as it collapses.
     */
    private inner class OffsetChangedListener : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
            val offset = verticalOffset.toFloat()
            // Negating the offset cancels the scroll, so the card stays put on screen.
            cardView.translationY = -offset
            // Both offset and collapseRange are non-positive, so ratio grows from 0 and is capped
            // at 1 once 40% of the range is scrolled. For example, -97.6 / -244 / 0.4 = 1.
            val ratio = min(offset / collapseRange / 0.4f, 1.0f)
            val scale = lerp(ratio, 1f, scaleFactor)
            avatarImageView.scaleX = scale
            avatarImageView.scaleY = scale
            avatarImageView.translationX = avatarOffsetX * ratio
            // Subtracting offset cancels the scroll, so the avatar moves only by its scaled share
            // of the offset toward the placeholder.
            avatarImageView.translationY = avatarOffsetY * ratio - offset
        }
    }

    /**
     * Every child gets the parent's specs unchanged.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildNoMargins(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(cardView, widthMeasureSpec, heightMeasureSpec)

        measureChildNoMargins(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(bioTextView, widthMeasureSpec, heightMeasureSpec)

        // Only the four stacked children add to the height. The card and the placeholder overlap
        // the others.
        val height = HELPER.getOuterHeight(avatarImageView) +
                HELPER.getOuterHeight(nameTextView) +
                HELPER.getOuterHeight(usernameAndFollowersCountLayout) +
                HELPER.getOuterHeight(bioTextView)

        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
        // This is computed after setMeasuredDimension because it reads the resolved
        // measuredHeight.
        collapseRange = (minimumHeight - measuredHeight).toFloat()

        // The image should scale in size to match the profile buttons icon size.
        if (avatarImageView.measuredWidth > 0) {
            scaleFactor = profileButtonsIconSize.toFloat() / avatarImageView.measuredWidth.toFloat()
        }
    }

    /**
     * Set the number of followers to display on the profile header.
     * @param followersCount The number of followers the user has
     */
    fun setFollowersCount(followersCount: String?) {
        // When the user hides follower counts, both views are hidden whatever value is passed.
        val hideFollowersCount = AppManager.instance.user.hidesFollowersCount()
        if (hideFollowersCount) {
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
        } else {
            // The separator shows only for a non-blank count. For example, "" or "  " hides it.
            val shouldShowSeparator = followersCount != null && !followersCount.isNullOrBlank()
            followersCountSeparatorView.visibility = if (shouldShowSeparator) View.VISIBLE else hiddenVisibility
            setTextOrHide(followersCountTextView, followersCount)
        }
    }

    companion object {

        /**
         * The visibility used for a hidden separator.
         */
        private const val hiddenVisibility = View.GONE
    }

    init {
        // The layout must be inflated before the bound child views below are touched.
        LayoutInflater.from(context).inflate(R.layout.profile_header_view_v2, this)
        // Taps on the avatar, name and handle go to the profile listener, and taps on the count go
        // to the followers listener. Because the handlers read the fields when tapped, a listener
        // set later takes effect without rewiring.
        avatarImageView.setOnClickListener { profileClickListener?.invoke() }
        nameTextView.setOnClickListener { profileClickListener?.invoke() }
        usernameTextView.setOnClickListener { profileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { followersClickListener?.invoke() }
    }
}
