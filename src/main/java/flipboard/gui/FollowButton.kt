/*
 * Follow toggle whose ViewFlipper shows the follow text button (child 0) or the following image
 * button (child 1), and routes taps into follow or unfollow actions for the user. If a caller sets
 * onFollowButtonClicked, that callback takes over and the view only flips its display; otherwise
 * setFollowing walks an ordered chain of checks (account requirement, pending sign-in, profile
 * login, paginated limit) before following, or before asking to confirm an unfollow. Without the
 * callback, the displayed state follows section.isFollowingAuthor when a section is assigned, when
 * the view is attached, and on FollowingChanged events from the user event bus. A section must be
 * set before taps do anything.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import dialogs.AlertDialogBuilder
import dialogs.BaseDialogAction
import flipboard.activities.AccountLoginActivity
import flipboard.activities.DialogLoginSource
import flipboard.activities.SectionLoginSource
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.FollowedTopicNavigator
import flipboard.io.FavoritesRepository
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.getSetting
import flipboard.toolbox.usage.UsageEvent
import util.StringFormatter
import helpers.createColorFilter
import extensions.getColorCompat
import extensions.getDrawableCompat
import extensions.observeOnMain
import resources.R
import app.ads2.CacheManager
import app.ads2.SectionOpener
import app.ads2.SignIn
import util.bindTo
import util.getActivity

class FollowButton : FrameLayout {
    /**
     * Assigning a section syncs the flipper to its follow state, but only while no external
     * callback controls the display.
     */
    var section: Section? = null
        @JvmName("assignSection") set(value) {
            field = value
            if (value != null && onFollowButtonClicked == null) {
                showFollowingState(followingButtonFlipper, value.isFollowingAuthor)
            }
        }
    /**
     * Holds the listener given to the overridden setOnClickListener; it is called with this view
     * after the follow logic for either child button runs.
     */
    private var clickListener: View.OnClickListener? = null
    /**
     * When true, following may first route through the briefing-plus section opener or the sign-in
     * flow in setFollowing.
     */
    private var requireAccount: Boolean = false
    var ad: Ad? = null
    var feedId: String? = null
        /**
         * The JVM name stops the generated setter from clashing with the explicit setFeedId below,
         * which has the same JVM signature; the same holds for from and setFrom.
         */
        @JvmName("assignFeedId") set
    var from: String = "follow_button"
        @JvmName("assignFrom") set

    /** Names the screen follows from this button are counted for (see [from]). */
    fun setFrom(from: String) {
        this.from = from
    }
    /**
     * Invoked just before the personalize sheet opens after a follow.
     */
    var onShowPersonalizeSheet: (() -> Unit)? = null
    /**
     * When set, it receives the section and the requested state, and all built-in flows and
     * event-bus updates are skipped.
     */
    private var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null

    private val followButton: TextView by bind(R.id.follow_button)

    private val followingButton: FLChameleonImageView by bind(R.id.following_button)

    private val followingButtonFlipper: ViewFlipper by bind(R.id.following_button_flipper)

    /**
     * Both constructors repeat the same setup (inflate into this, wire both child buttons, load
     * flip animations from the app context), so a change to one must be made in the other too.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { view -> onFollowClicked(view) }
        followingButton.setOnClickListener { view -> onFollowingClicked(view) }
        // Create inAnimation and outAnimation for the followingButtonFlipper
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.follow_flip_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.follow_flip_out)
    }

    constructor(context: Context) : super(context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { view -> onFollowClicked(view) }
        followingButton.setOnClickListener { view -> onFollowingClicked(view) }
        // Create inAnimation and outAnimation for the followingButtonFlipper
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.follow_flip_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.follow_flip_out)
    }

    private fun onFollowClicked(v: View) {
        // setFollowing runs first, and the outer listener is still called when no section is set
        // and setFollowing returned early.
        setFollowing(true)
        clickListener?.onClick(this)
    }

    private fun onFollowingClicked(v: View) {
        setFollowing(false)
        clickListener?.onClick(this)
    }

    private fun tryShowPersonalizeSheet(section: Section) {
        // The sheet appears only for topic sections, for users who are not logged in, and while
        // the count of non-dynamic favorites is below maxFavoritesCount; with a maximum of 10 and
        // 10 such feeds it returns without showing anything.
        if (!section.isTopic() || FlipboardManager.instance.user.isLoggedIn ||
            (FavoritesRepository.countNonDynamicFeeds() >= getSetting().maxFavoritesCount)
        ) {
            return
        }

        onShowPersonalizeSheet?.invoke()
        // When the sheet finishes, the followed topic opens with the recordPersonalize flag passed
        // through unchanged.
        BoardCustomizePresenter.startPersonalize(
            getActivity(), section,
            UsageEvent.MethodEventData.personalize,
            "follow_button",
            R.string.personalize_sheet_title,
            R.string.personalize_sheet_message
        ) { recordPersonalize ->
            FollowedTopicNavigator.openFollowedTopic(
                getActivity(), section, "follow_button", recordPersonalize
            )
        }
    }

    private fun setFollowing(following: Boolean) {
        val section = this.section ?: return

        // The callback path flips the display at once to the requested state, with no login check
        // or confirmation.
        onFollowButtonClicked?.let { onFollowButtonClicked ->
            onFollowButtonClicked(section, following)
            showFollowingState(followingButtonFlipper, following)
            return
        }

        // Branches are tried in order and only the first match runs; following with requireAccount
        // set, for a briefing-plus user, opens the section with a campaign tag instead of
        // following directly.
        if (following && requireAccount && FlipboardManager.instance.user.isBriefingPlus) {
            SectionOpener.openSection(
                getActivity(), toValidSectionLink(section), false, from,
                campaign = "briefing_plus_follow"
            )
        } else if (following && SignIn.isPendingSignIn() && requireAccount) {
            // Login is required first; after a completed sign-up or login, setFollowing runs again
            // with the same value so the chain is re-evaluated under the new login state, and a
            // cancelled login does nothing.
            AccountLoginActivity.startForResult(
                getActivity(), from, SectionLoginSource(section.displayTitle)
            ) { result ->
                if (!result.signUpOrLoginCompleted) {
                    return@startForResult
                }
                setFollowing(following)
            }
        } else if (section.isProfile && !FlipboardManager.instance.user.isLoggedIn) {
            // Profile sections need a logged-in user for both follow and unfollow; the dialog's
            // onConfirmUnfollow action starts login and retries in the same way as above.
            val loginDialog = AlertDialogBuilder()
            loginDialog.setTitle(R.string.login_required_title)
            loginDialog.setMessage(R.string.login_required_message)
            loginDialog.setPositiveButton(R.string.login_button)
            loginDialog.setNegativeButton(R.string.cancel_button)

            loginDialog.action = object : BaseDialogAction() {
                override fun onConfirmUnfollow(dialog: DialogFragment) {
                    AccountLoginActivity.startForResult(
                        getActivity(), "follow_button",
                        DialogLoginSource(section.displayTitle)
                    ) { result ->
                        if (!result.signUpOrLoginCompleted) {
                            return@startForResult
                        }
                        setFollowing(following)
                    }
                }
            }
            loginDialog.show(getActivity().supportFragmentManager, "login")
        } else if (section.isPaginated && FlipboardManager.instance.user.accounts.size <= 2) {
            // With two or fewer accounts a paginated section is neither followed nor unfollowed;
            // for example, two accounts gives only this toast and leaves the display unchanged.
            getActivity().toaster.show(context.getString(R.string.cannot_follow_message))
        } else if (following) {
            // This path does not flip the display itself; the FollowingChanged subscription in
            // onAttachedToWindow is what updates it. The snackbar is shown right after
            // followSection returns, not from its callback.
            FlipboardManager.instance.user.followSection(
                section, true, true,
                from, section.adMetrics?.follow, ad, feedId
            ) { section ->
                tryShowPersonalizeSheet(section)
            }
            CacheManager.showSnackbar(
                this,
                StringFormatter.format(context.getString(R.string.followed_section_format), section.displayTitle),
                Snackbar.LENGTH_SHORT
            )
        } else {
            // Unfollowing always goes through the confirmation dialog.
            showUnfollowConfirmation(this, section, from, ad)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-syncs on attach, since the follow state may have changed while the view was detached.
        section?.let { section ->
            if (onFollowButtonClicked == null) {
                showFollowingState(followingButtonFlipper, section.isFollowingAuthor)
            }
        }
        // Skips the event-bus subscription when rendering in the layout editor.
        if (isInEditMode) {
            return
        }

        // The subscription is bound to this view, delivers on the main thread, and updates only
        // when the event's section has the same remote id as this button's section.
        User.eventBus.events().ofType(FollowingChanged::class.java)
            .bindTo(this)
            .observeOnMain()
            .doOnNext { followingChanged ->
                val sectionState = followingChanged.section
                if (onFollowButtonClicked != null) {
                    return@doOnNext
                }
                section?.let { section ->
                    if (section.matchesRemoteId(sectionState.remoteId)) {
                        showFollowingState(followingButtonFlipper, sectionState.isFollowingAuthor)
                    }
                }
            }
            .subscribe()
    }

    fun showFollowingState(
        followingButtonFlipperView: ViewFlipper,
        following: Boolean
    ) {
        // The guards avoid assigning the child that is already displayed.
        if (following && followingButtonFlipperView.displayedChild != 1) {
            followingButtonFlipperView.displayedChild = 1
        } else if (!following && followingButtonFlipperView.displayedChild != 0) {
            followingButtonFlipperView.displayedChild = 0
        }
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    fun setOnFollowButtonClicked(onFollowButtonClicked: ((Section, Boolean) -> Unit)?) {
        this.onFollowButtonClicked = onFollowButtonClicked
    }

    fun setFollowingAlignment(center: Boolean) {
        // Centered, or vertically centered and pinned to the end edge.
        val buttonParams = followingButton.layoutParams as FrameLayout.LayoutParams
        buttonParams.gravity = if (center) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.END
        followingButton.layoutParams = buttonParams
    }

    /**
     * The listener is not registered on the FrameLayout, so only the two child buttons trigger it,
     * after their follow logic.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        this.clickListener = l
    }

    fun setRequireAccount(requireAccount: Boolean) {
        this.requireAccount = requireAccount
        // The width depends only on login state, not on requireAccount: a fixed dimension when
        // logged in, otherwise wrap content.
        followButton.layoutParams.width =
            if (FlipboardManager.instance.user.isLoggedIn) resources.getDimensionPixelOffset(R.dimen.follow_button_width)
            else ViewGroup.LayoutParams.WRAP_CONTENT

        if (FlipboardManager.instance.user.isLoggedIn && this.requireAccount) { // Logged in
            // The icon is drawn at 65% of its intrinsic size; for example a 48×48 drawable gets
            // bounds of 31×31 (48 × 0.65 = 31.2, truncated).
            val drawable = getActivity().getDrawableCompat(R.drawable.follow_account_icon)
            drawable.colorFilter = createColorFilter(context, R.color.follow_icon_tint)
            drawable.setBounds(
                0, 0,
                (drawable.intrinsicWidth * 0.65).toInt(),
                (drawable.intrinsicHeight * 0.65).toInt()
            )
            followButton.setCompoundDrawables(drawable, null, null, null)
            followButton.setText(R.string.follow_with_account)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
            followButton.setText(R.string.follow)
        }
    }

    fun setSection(section: Section) {
        // Goes through the property setter, so the flipper sync above still applies.
        this.section = section
    }

    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.follow_button_background_inverted)
            followButton.setTextColor(context.getColorCompat(R.color.follow_text_inverted))
            followingButton.setBackgroundResource(R.drawable.following_button_background_inverted)
            followingButton.setDefaultColorResource(R.color.following_tint_inverted)
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button_background)
            followButton.setTextColor(context.getColorCompat(R.color.follow_text))
            followingButton.setBackgroundResource(R.drawable.following_button_background)
            followingButton.setDefaultColorResource(R.color.following_tint)
        }
    }

    companion object {

        /**
         * Shared so other views can show the same confirmation; navFrom and the ad are passed on
         * to unfollowFromSource, and the snackbar is anchored to the given view.
         */
        fun showUnfollowConfirmation(
            followButton: View, section: Section, navFrom: String,
            ad: Ad? = null
        ) {
            val activity = followButton.getActivity()

            val unfollowDialog = AlertDialogBuilder()
            unfollowDialog.setTitle(R.string.unfollow_confirm_title)
            unfollowDialog.setMessage(
                activity.getString(R.string.unfollow_confirm_message, section.displayTitle)
            )
            unfollowDialog.setPositiveButton(R.string.unfollow_button)
            unfollowDialog.setNegativeButton(R.string.cancel_button)
            unfollowDialog.action = object : BaseDialogAction() {
                override fun onConfirmUnfollow(dialog: DialogFragment) {
                    // Runs only when the dialog's confirm action fires; dismissing the dialog
                    // leaves the follow unchanged.
                    FlipboardManager.instance.user.unfollowFromSource(
                        section, true, navFrom, section.adMetrics?.unfollow, ad
                    )
                    CacheManager.showSnackbar(
                        followButton, activity, R.string.unfollowed_message,
                        Snackbar.LENGTH_SHORT
                    )
                }
            }
            unfollowDialog.show(activity, "unfollow_confirmation")
        }
    }
}
