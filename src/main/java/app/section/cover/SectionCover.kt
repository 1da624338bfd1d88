/*
 * Renders the cover header of a magazine section as a child view holder and wires its buttons to
 * follow, flip, invite, notification-bell and like/comment/share actions. The host calls bind with
 * a section and an optional item; bind stores both, fills the title, background and counters, and
 * rebinds every click listener. onAttachedToWindow then subscribes to contributor and following
 * events, so bind must run before the view is attached for those updates to start. Contributor
 * lists from the section event bus go to setContributors, which also sets contributorCount for
 * openSectionDetail. The bell toggles at once and is reverted if the repository call fails.
 * setInvite is a separate entry that fills the same views from an Invite instead of a feed item.
 */
package app.section.cover

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.EntryPointAccessors
import extensions.firstOrNullOf
import extensions.getScreenWidth
import util.getThemeColor
import extensions.setTextOrGone
import extensions.withDefaultSchedulers
import flipboard.activities.FlipboardActivity
import flipboard.gui.ErrorToast
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.board.MagazineMenuActions
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.ActionSheetConfig
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.CommentOptions
import flipboard.gui.section.CoreActionType
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedItemNavContext
import flipboard.gui.section.acceptInviteById
import flipboard.gui.section.showInvalidInviteFailure
import flipboard.gui.section.LikeTarget
import flipboard.gui.section.PreviewItem
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.item.ChildViewHolder
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.Metric
import flipboard.model.invalidInvite
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.getAppConfig
import flipboard.toolbox.usage.UsageEvent
import invites.InviteManager
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import magazine.MagazineRepository
import rx.EmptyObserver
import rx.ViewBinder
import flipboard.service.FlipboardSettings
import usage.UsageTracker
import app.ads2.ImageManager
import app.ads2.Navigator
import util.ShareHelper
import util.bindTo
import util.getActivity

/**
 * Cover view of a magazine section.
 */
class SectionCover(context: Context) : ConstraintLayout(context), ChildViewHolder {
    /**
     * All of these look up ids in the section_cover layout inflated in init, so they are usable
     * only after that inflate call.
     */
    private val backgroundImageView: FLMediaView by bindView(R.id.section_cover_background_image)
    private val titleTextView: TextView by bindView(R.id.title_text_view)
    private val subtitleTextView: TextView by bindView(R.id.subtitle_text_view)
    private val authorTextView: TextView by bindView(R.id.author_text_view)
    private val contributorAvatars: OverlappingFacePileView by bindView(R.id.section_cover_contributor_avatars)
    private val inviteButton: View by bindView(R.id.section_cover_invite_contributors)
    private val actionButtonOverflow: View by bindView(R.id.section_cover_overflow)
    private val actionButtonCreateFlip: View by bindView(R.id.action_button_create_flip)
    private val actionButtonFollow: View by bindView(R.id.section_cover_action_follow)
    private val actionButtonSubscribe: ImageView by bindView(R.id.imv_action_subscribe)
    private val actionButtonUnfollow: View by bindView(R.id.section_cover_action_unfollow)
    private val coreActionsBar: CoreActionsBar by bindView(R.id.v6_core_actions)
    private val infoTextView: TextView by bindView(R.id.section_cover_info)
    private val metricBar: MetricBar by bindView(R.id.section_cover_metric_bar)
    private val backButton: View by bindView(R.id.back_button)
    private val privacyIcon: View by bindView(R.id.section_cover_privacy_icon)
    private val acceptInviteButton: View by bindView(R.id.accept_invite_button)
    /**
     * Set by bind or setInvite and null until then. While it is null, onInviteClick shows a
     * generic error and onAttachedToWindow skips its subscriptions.
     */
    private var section: Section? = null
    /**
     * Number of contributors last passed to setContributors. openSectionDetail uses it to choose
     * between the contributor list (more than one) and the single profile link.
     */
    private var contributorCount: Int = 0
    /**
     * Holds section.canFollow for the current user, not whether the user already follows.
     * updateFollowButtons combines it with the following flag it is given.
     */
    private var following: Boolean = false
    /**
     * The item shown on the cover: the item passed to bind, or the section's cover item when that
     * is null. getItem returns it, and the commentary observer is attached to it.
     */
    private var item: FeedItem? = null
    /**
     * Scoped to the hosting activity, so the core action handlers in bind go through that
     * activity's instance of the view model.
     */
    private val feedActionsViewModel: FeedActionsViewModel by activity.viewModels()
    private val activity: FlipboardActivity inline get() = getActivity()

    /**
     * Keeps the like, comment and flip counts in step with the item while the view is attached. It
     * is registered in onAttachedToWindow and removed in onDetachedFromWindow.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(currentItem: FeedItem) {
            updateCoreActions(currentItem)
        }
    }

    init {
        // Inflating with this view as root must come first, because every bound view below is
        // looked up in this layout.
        View.inflate(context, R.layout.section_cover, this)
        inviteButton.setOnClickListener {
            onInviteClick()
        }
        metricBar.setUnselectedTextColor(context.getThemeColor(R.attr.metricUnselectedTextColor))
        backButton.setOnClickListener {
            onBackClick()
        }

        coreActionsBar.isBackgroundAlwaysDark = true
        // The core actions bar is hidden outside the legacy flip UI, matching bind, which also
        // shows the bell button only in that mode.
        if (!FlipboardSettings.isLegacyFlipUi()) {
            coreActionsBar.visibility = View.GONE
        }

        contributorAvatars.setAvatarSize(resources.getDimensionPixelSize(R.dimen.section_cover_avatar_size))
    }

    private fun onUnfollowClick(section: Section, view: View) {
        FollowButton.showUnfollowConfirmation(view, section, "magazine_cover")
    }

    /**
     * Optimistic toggle: the icon and section meta flip at once, then the repository call runs in
     * the activity's lifecycle scope. Its boolean result decides between a confirmation dialog and
     * a revert. Example: the bell is on and the user taps, so the icon shows off and the request
     * asks for notificationsEnabled = false. A true result shows the notifications-off message; a
     * false result restores the on icon and shows a failure toast.
     */
    private fun onBellToggle(section: Section, view: SectionCover) {
        val bellEnabled = section.meta.magazineBellNotificationsEnabled
        // change state
        view.setBellState(!bellEnabled)

        activity.lifecycleScope.launch {
            // The repository is fetched through the application-level CoverSubscribeSource entry
            // point on each tap.
            val subscribedByUserRepository =
                EntryPointAccessors.fromApplication(
                    activity.applicationContext, CoverSubscribeSource::class.java
                ).subscribeStatus

            // Called with the negation of the old state and a one-element list holding this
            // section's remote id.
            val enableAllButNewMagazineBell =
                subscribedByUserRepository.setMagazineNotificationStatus(
                    notificationsEnabled = !bellEnabled, listOf(section.remoteId)
                )
            // Switches to the main thread before touching views. bellEnabled is the state before
            // the tap, which showSubscribeResult uses both to pick the message and to restore the
            // icon.
            withContext(Dispatchers.Main) {
                view.showSubscribeResult(enableAllButNewMagazineBell, bellEnabled)
            }
        }
    }

    /**
     * The face pile and the author line both lead to openSectionDetail, which picks the target
     * from contributorCount.
     */
    private fun onContributorsClick(view: SectionCover, section: Section, v: View) {
        view.openSectionDetail(section)
    }

    private fun onAuthorClick(view: SectionCover, section: Section, v: View) {
        view.openSectionDetail(section)
    }

    private fun onOverflowClick(view: SectionCover, section: Section, v: View) {
        MagazineMenuActions.showSectionOptions(
            activity, section, UsageEvent.MethodEventData.overflow_menu, "magazine_cover"
        )
    }

    /**
     * Fills the author line, the invite button and the face pile from the contributor list
     * delivered by the subscription in onAttachedToWindow, and records contributorCount.
     */
    private fun setContributors(contributors: List<ContributorItem>) {

        // With several contributors the author line is shrunk to fit. It tries 3, then 2, then 1
        // joined names, and keeps the first text whose natural width plus twice the cover padding
        // is below the screen width. Example: padding 16 px and screen 1080 px give a limit of
        // 1048 px, so a 3-name line measuring 1100 px falls back to 2 names. If even 1 name is too
        // wide, the 1-name text stays.
        if (contributors.size > 1) {
            val widthBuffer = resources.getDimensionPixelSize(R.dimen.section_cover_padding) * 2
            // Hidden but still laid out while the text is swapped and measured, then shown again
            // after the loop.
            authorTextView.visibility = View.INVISIBLE
            // show fewer names until the author line fits the screen width
            for (numNames in 3 downTo 1) {
                val contributorNames = contributors.map { it.name }
                authorTextView.setText(AvatarDrawables.joinNames(contributorNames, numNames))
                // UNSPECIFIED specs measure the text at its natural width, regardless of the
                // current layout bounds.
                authorTextView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                if (authorTextView.measuredWidth + widthBuffer < getScreenWidth()) {
                    break
                }
            }
            authorTextView.visibility = View.VISIBLE
        } else {
            // With zero or one contributor, the line is set through setTextOrGone with a single
            // joined name, and no measuring is done.
            val contributorNames = contributors.map { it.name }
            authorTextView.setTextOrGone(
                AvatarDrawables.joinNames(
                    contributorNames, 1
                )
            )
        }

        // The invite button is shown only for a magazine that the current user manages, or where
        // the user is a contributor to its magazine target and the magazine lets contributors
        // invite others. Any other section hides it.
        val section = this.section
        val isManaged = if (section != null && section.isMagazine()) {
            val magazineTarget = section.meta.magazineTarget
            val canInviteOthers = magazineTarget != null &&
                FlipboardManager.instance.user.isContributor(magazineTarget) &&
                section.meta.magazineContributorsCanInviteOthers
            section.isManagedBy(FlipboardManager.instance.user) || canInviteOthers
        } else {
            false
        }

        inviteButton.visibility = if (isManaged) View.VISIBLE else View.GONE
        contributorCount = contributors.size
        contributorAvatars.visibility = View.VISIBLE
        // The face pile is capped at 5 entries: the loop adds a contributor, then stops once the
        // list holds 5. So 8 contributors show 5 faces, while contributorCount still records 8.
        val facePileList = ArrayList<OverlappingFacePileView.FacePile>(contributorCount)
        for (contributor in contributors) {
            facePileList.add(
                OverlappingFacePileView.FacePile(
                    contributor.name, contributor.image?.getSmallestUrl()
                )
            )

            // set a maximum limit to how many face piles we will show
            if (facePileList.size >= 5) {
                break
            }
        }
        contributorAvatars.setFacePileList(facePileList)
    }

    /**
     * following holds canFollow and isProfile receives the section's isFollowing. A followable
     * section not yet followed shows the follow button, a followable one already followed shows
     * the unfollow button, and a section the user cannot follow shows neither.
     */
    private fun updateFollowButtons(isProfile: Boolean) {
        actionButtonFollow.visibility = if (following && !isProfile) View.VISIBLE else View.GONE
        actionButtonUnfollow.visibility =
            if (following && isProfile) View.VISIBLE else View.GONE
    }

    /**
     * Accept invite button is shown if it is an invite cover
     */
    private fun updateAcceptInvite(inviteID: String?, invite: Invite?) {
        // invalidInvite is a marker value distinct from null. The accept button appears only for a
        // real invite; the marker with a non-null id triggers the invalid-invite failure below
        // instead.
        val isInviteCover = (invite != null && invite != invalidInvite)
        acceptInviteButton.visibility =
            if (isInviteCover) {
                View.VISIBLE
            } else {
                View.GONE
            }
        if (invite != null && inviteID != null) {
            if (invite == invalidInvite) {
                showInvalidInviteFailure(activity, invite)
            }
            // The accept listener is attached only when a section is already set. bind and
            // setInvite both store the section before reaching this point.
            section?.let { section ->
                acceptInviteButton.setOnClickListener {
                    onAcceptInviteClick(this, section, inviteID)
                }
            }
        }
    }

    /**
     * The trailing lambda hides the accept button; when it runs is decided by acceptInviteById.
     */
    private fun onAcceptInviteClick(view: SectionCover, section: Section, inviteID: String) {
        acceptInviteById(activity, section, inviteID) {
            acceptInviteButton.visibility = View.GONE
        }
    }

    /**
     * Copies the liked state and counts from the item's commentary into the bar's states. It is
     * called from bind and from commentaryObserver. Profile metrics are applied only when the
     * commentary has them; otherwise the metric bar keeps its previous content.
     */
    private fun updateCoreActions(currentItem: FeedItem) {
        val coreActionStates = coreActionsBar.coreActionStates
        coreActionStates.like.isSelected = currentItem.isLiked
        coreActionStates.like.count = currentItem.commentary.likeCount()
        coreActionStates.comment.count = currentItem.commentary.commentCount()
        coreActionStates.flip.count = currentItem.commentary.shareCount()

        currentItem.commentary.profileMetrics?.let { updateMetrics(it) }
    }

    private fun updateMetrics(metrics: List<Metric>) {
        // At most the first 4 metrics are shown: 6 metrics give subList(0, 4), 2 give both, and an
        // empty list gives an empty sublist.
        val maxSize = min(4, metrics.size)
        metricBar.setMetrics(metrics.subList(0, maxSize)) { false }
    }

    /**
     * Writes the state into the section's meta as well as the icon, so the next onBellToggle reads
     * the state that is currently displayed.
     */
    private fun setBellState(enabled: Boolean) {
        section?.meta?.magazineBellNotificationsEnabled = enabled
        actionButtonSubscribe.setImageResource(if (enabled) R.drawable.ic_bell_on else R.drawable.ic_bell_off)
    }

    /**
     * Shares an invite link only when a section, the user's flipboard account and a section title
     * all exist; any missing piece falls through to a generic error toast. The chain loads the
     * section's table of contents, requests an invite link with its root topic id when present,
     * and hands both parts of the returned pair to ShareHelper.
     */
    private fun onInviteClick() {
        val section = this.section
        // Casts the context directly, so this view must be created with a FlipboardActivity
        // context.
        val flipboardActivity = context as FlipboardActivity
        val flipboardAccount = FlipboardManager.instance.user.findAccount("flipboard")
        val title = section?.title
        if (section != null && flipboardAccount != null && title != null) {
            MagazineMenuActions.loadTocSection(section.remoteId)
                .flatMap { tocSectionHolder ->
                    val tocSection = tocSectionHolder.value
                    FlipboardManager.instance.apiService.galleNexInviteLink(
                        flipboardActivity,
                        section.remoteId,
                        section.title,
                        section.getImageUrl(),
                        true,
                        tocSection?.rootTopic?.remoteid
                    )
                }
                .doOnNext { (first, second) ->
                    ShareHelper.shareMagazineInvite(
                        flipboardActivity,
                        flipboardAccount.name,
                        title,
                        first,
                        second,
                        section.remoteId,
                        section.authorUsername,
                        "magazine_cover"
                    )
                }
                .compose(ViewBinder.transformer(this))
                .subscribe(EmptyObserver())
            // Returns before the error toast, so the toast shows only when a precondition fails,
            // not when the request later errors.
            return
        }
        ErrorToast.show(flipboardActivity, flipboardActivity.getString(R.string.generic_error))
    }

    private fun onBackClick() {
        activity.navigateUp()
    }

    /**
     * shouldSubscribe is the repository's success flag and shouldUnsubscribe is the bell state
     * before the tap. On success, a bell that was on shows the notifications-off message and a
     * bell that was off shows the on message.
     */
    private fun showSubscribeResult(shouldSubscribe: Boolean, shouldUnsubscribe: Boolean) {
        if (shouldSubscribe) {
            val message =
                resources.getString(
                    if (shouldUnsubscribe) R.string.magazine_notifications_off else R.string.magazine_notifications_on
                )
            MaterialAlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(resources.getString(R.string.ok_button), null)
                .show()
        } else {
            // the request failed, so the bell image is toggled back
            setBellState(shouldUnsubscribe)
            activity.toastHelper().show(activity.getString(R.string.magazine_notifications_update_failed))
        }
    }

    /**
     * Fetches the user's subscribed magazines, then collects the repository's id list on the main
     * thread. Each emission is mapped to whether the list contains this section's remote id, and
     * the bell is set from that. The collection lasts as long as the activity's lifecycle scope,
     * and each call starts another one.
     */
    private fun initSubscribeStatus() {
        val subscribeStatusSource = EntryPointAccessors.fromApplication(
            activity.applicationContext, CoverSubscribeSource::class.java
        )
        val repository = subscribeStatusSource.subscribeStatus

        activity.lifecycleScope.launch {
            repository.fetchSubscribedMagazines()
            withContext(Dispatchers.Main) {
                // section is read on every emission, so a later bind to another section changes
                // which id is matched.
                repository.getSubscribedIds().map { subscribedIds ->
                    (subscribedIds.any { subscribedSectionId ->
                        subscribedSectionId == section?.remoteId
                    })
                }.collectLatest {
                    setBellState(it)
                }
            }
        }

    }

    /**
     * Chooses the background in a fixed order: the main item's available image, then the item's
     * cover image, then an item with an image found among the section's items, then the app
     * config's default magazine URL. The info text follows whichever item supplied the image; with
     * the default URL it is left unchanged.
     */
    private fun setBackgroundImageView(item: FeedItem) {
        val mainItem = item.mainItem
        val imageRequestBuilder: ImageManager.ImageRequestBuilder
        val availableImage = mainItem?.availableImage
        if (availableImage != null) {
            imageRequestBuilder = ImageManager.newBuilder(context).load(availableImage)
            setInfoText(mainItem)

        } else if (item.coverImage != null) {
            imageRequestBuilder = ImageManager.newBuilder(context).load(item.coverImage)
            setInfoText(item)
        } else {
            val otherItem = AvatarDrawables.findItemWithImage(section?.items, 10)
            if (otherItem != null) {
                imageRequestBuilder =
                    ImageManager.newBuilder(context).load(otherItem.availableImage)
                setInfoText(otherItem)
            } else {
                imageRequestBuilder = ImageManager.newBuilder(context)
                    .load(getAppConfig().defaultMagazineImageURLString)
            }
        }
        imageRequestBuilder.into(backgroundImageView)
    }

    /**
     * The click listener is set only when a source URL exists, so a listener from an earlier item
     * stays in place when the new item has none.
     */
    private fun setInfoText(item: FeedItem) {
        val info = AvatarDrawables.buildInfoText(item)
        infoTextView.setTextOrGone(info)
        val sourceURL = item.sourceURL
        if (sourceURL != null) {
            infoTextView.setOnClickListener { v: View ->
                openSourceUrl(
                    sourceURL, this, v
                )
            }
        }
    }

    /**
     * With more than one contributor it opens the contributors screen, but only when the section's
     * contributor store yields a first element; otherwise it returns without action. With one or
     * none it opens the section's profile link, if one exists.
     */
    private fun openSectionDetail(section: Section) {
        if (contributorCount > 1) {
            val contributorsStore = section.contributors
            if (contributorsStore == null || firstOrNullOf(contributorsStore) == null) {
                return
            }
            Navigator.openContributors(context, section.remoteId, "magazine_cover")
        } else {
            val profileSectionLink = section.meta.profileSectionLink
            if (profileSectionLink != null) {
                val navigator = SectionNavigator.fromFeedLinkWithDefaults(profileSectionLink)
                navigator.launchSectionWithDefaults(context, "magazine_cover")
            }
        }
    }

    /**
     * Same fallback chain as setBackgroundImageView, but it starts from the invite's image and
     * sets no info text; setInvite uses it.
     */
    private fun loadBackground(view: FLMediaView, image: Image?, section: Section) {
        val imageRequestBuilder: ImageManager.ImageRequestBuilder
        if (image != null) {
            imageRequestBuilder = ImageManager.newBuilder(view.context).load(image)
        } else {
            val otherItem = AvatarDrawables.findItemWithImage(section.items, 10)
            if (otherItem != null) {
                imageRequestBuilder =
                    ImageManager.newBuilder(view.context).load(otherItem.availableImage)
            } else {
                imageRequestBuilder = ImageManager.newBuilder(view.context)
                    .load(getAppConfig().defaultMagazineImageURLString)
            }
        }
        imageRequestBuilder.into(view)
    }

    private fun openSourceUrl(url: String, view: SectionCover, v: View) {
        // Opens the URL with an ACTION_VIEW intent through the cover's context.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        view.getContext().startActivity(intent)
    }

    /**
     * Records the create-flip usage event before navigating, then opens the create-flip flow with
     * the section's profile link and remote id. The result comes back through onFlipResult.
     */
    private fun onCreateFlipClick(section: Section, view: SectionCover, v: View) {
        UsageTracker.createFlipEvent(
            section.feedType, "magazine_cover"
        ).submit()
        val profileSectionLink = section.meta.profileSectionLink
        val profileSectionRemoteId = section.remoteId
        Navigator.openCreateFlip(
            activity,
            profileSectionLink,
            profileSectionRemoteId,
            20035
        ) { requestCode: Int, resultCode: Int, data: Intent? ->
            onFlipResult(
                section,
                requestCode,
                resultCode,
                data
            )
        }
    }

    private fun onFlipResult(section: Section, requestCode: Int, resultCode: Int, data: Intent?) {
        // The section is refreshed only for RESULT_OK; any other result leaves the feed as it is.
        if (resultCode == Activity.RESULT_OK) {
            FeedUpdater.refreshSectionWithOptions(section, false, false)
        }
    }

    /**
     * Button visibility is not changed here. It is updated when a FollowingChanged event for this
     * section reaches the subscription set up in onAttachedToWindow.
     */
    private fun onFollowClick(section: Section, view: View) {
        FlipboardManager.instance.user.followSection(
            section, true, true, "magazine_cover", null, null, section.remoteId, null
        )
    }


    /**
     * Returns early on a null section, leaving whatever was bound before. Otherwise it stores the
     * section and item, fills the cover, and replaces every click listener with one that captures
     * this section, so a rebound view acts on the new section.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null) {
            return
        }
        this.section = section
        // Falls back to the section's cover item. If both are null, the title, subtitle,
        // background and core action states keep their earlier values.
        val selectedItem = item ?: section.coverItem
        this.item = selectedItem
        privacyIcon.visibility = if (section.isPublicMagazine) View.GONE else View.VISIBLE

        if (selectedItem != null) {
            setBackgroundImageView(selectedItem)
            titleTextView.text = selectedItem.title
            subtitleTextView.setTextOrGone(selectedItem.description)

            val coreActionStates = coreActionsBar.coreActionStates
            // Liking needs a likeable item and a user who is not read-only. Flipping needs a
            // shareable link and a public magazine, while sharing needs only a shareable link.
            coreActionStates.like.isEnabled =
                selectedItem.isLikeable && !FlipboardManager.instance.user.isReadOnly()

            coreActionStates.comment.isEnabled = selectedItem.canReply
            coreActionStates.flip.isEnabled = selectedItem.getCanShareLink() && section.isPublicMagazine
            coreActionStates.share.isEnabled = selectedItem.getCanShareLink()


            updateCoreActions(selectedItem)
        }

        contributorAvatars.setOnClickListener { onContributorsClick(this, section, it) }
        authorTextView.setOnClickListener { onAuthorClick(this, section, it) }
        actionButtonOverflow.setOnClickListener { onOverflowClick(this, section, it) }
        actionButtonCreateFlip.visibility =
            if (section.canCreateFlip(FlipboardManager.instance.user)) View.VISIBLE else View.GONE
        actionButtonCreateFlip.setOnClickListener { onCreateFlipClick(section, this, it) }
        this.following = section.canFollow(FlipboardManager.instance.user)
        updateFollowButtons(section.isFollowing)
        actionButtonFollow.setOnClickListener { onFollowClick(section, it) }
        actionButtonUnfollow.setOnClickListener { onUnfollowClick(section, it) }
        // The bell button and its subscription lookup exist only in the legacy flip UI.
        if (FlipboardSettings.isLegacyFlipUi()) {
            actionButtonSubscribe.setOnClickListener { onBellToggle(section, this) }
            initSubscribeStatus()
            actionButtonSubscribe.visibility = View.VISIBLE
        } else {
            actionButtonSubscribe.visibility = View.GONE
        }

        // LIKE and FLIP act only when the button was not already selected; COMMENT and SHARE act
        // on every tap. LIKE and COMMENT need the selected item, while FLIP and SHARE use the
        // section.
        coreActionsBar.onCoreActionClick = { type, selected ->
            val ctx = FeedItemNavContext(
                activity,
                section,
                "magazine_cover",
            )
            when (type) {
                CoreActionType.LIKE -> if (!selected) selectedItem?.let {
                    feedActionsViewModel.handleLikeAction(
                        ctx, LikeTarget.ItemWrapper(it, this)
                    )
                }

                CoreActionType.COMMENT -> {
                    selectedItem?.let {
                        feedActionsViewModel.handleCommentAction(
                            ctx, CommentOptions.ItemCommentOptions(
                                it, showCommentorAll = true
                            )
                        )
                    }
                }

                CoreActionType.FLIP -> {
                    if (!selected) feedActionsViewModel.handleFlipAction(
                        ctx, PreviewItem.SectionPreview(section)
                    )
                }

                CoreActionType.SHARE -> {
                    feedActionsViewModel.handleShareAction(
                        ctx, ActionSheetConfig.SectionActionSheetConfig(section)
                    )
                }

                else -> {}
            }
        }



        // Uses the item argument, not the cover-item fallback. Binding with a null item therefore
        // looks up the invite with a null id, and the accept button's listener is not set.
        updateInviteFromItem(item)
    }

    private fun updateInviteFromItem(item: FeedItem?) {
        // The item's sectionID serves as the invite id passed to InviteManager.
        val inviteID = item?.sectionID
        val invite = InviteManager.instance.getInvite(inviteID)
        updateAcceptInvite(inviteID, invite)
    }

    override fun getItem(): FeedItem? {
        return item
    }

    override fun getView(): View = this

    /**
     * The cover never collapses and never consumes scroll offsets.
     */
    val isCollapsible: Boolean
        get() = false

    override fun canScrollBy(offset: Int): Boolean {
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val section = this.section
        if (section != null && this.item != null) {
            // Subscribes only when bind has already set both section and item. ContributorsLoaded
            // events for the same section become contributor items; repeats are dropped by
            // distinctUntilChanged, and the result is applied on the main thread.
            Section.eventBus.events().filter { event ->
                event is Section.SectionEvent.ContributorsLoaded && event.section.isSameSection(section)
            }.compose(ViewBinder.transformer(this)).map { event ->
                AvatarDrawables.buildContributors(
                    event.section, this.item
                )
            }.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { contributors ->
                    setContributors(contributors)
                }.subscribe(EmptyObserver())
            // Called after the subscription above exists, so the ContributorsLoaded event it leads
            // to has a listener.
            section.loadContributors()

            // Refreshes the follow buttons from the current state, then listens for
            // FollowingChanged events and matches them by remote id, since each event carries its
            // own section instance.
            updateFollowButtons(section.isFollowing)

            User.eventBus.events().filter { it is FollowingChanged }
                .map { it as FollowingChanged }
                .bindTo(this)
                .withDefaultSchedulers()
                .doOnNext { followingChanged ->
                    if (Section.isSameId(
                            section.remoteId, followingChanged.section.remoteId
                        )
                    ) {
                        updateFollowButtons(followingChanged.section.isFollowing)
                    }
                }.subscribe()
        }
        // Registered on each attach and removed in onDetachedFromWindow, so adding and removing
        // pair up as long as item is unchanged between them.
        item?.addObserver(commentaryObserver)
    }

    override fun onDetachedFromWindow() {
        item?.removeObserver(commentaryObserver)
        super.onDetachedFromWindow()
    }

    /**
     * Fills the cover from an Invite instead of a feed item. It stores the section, loads the
     * invite image or a fallback, forces the privacy icon visible, shows empty strings for a
     * missing title, description or author, and hides the follow, unfollow, face pile, invite,
     * metric bar and info views. The overflow becomes INVISIBLE rather than GONE, so it still
     * takes space. The section's remote id is passed as the invite id, so the accept button gets
     * its listener.
     */
    fun setInvite(section: Section, invite: Invite) {
        this.section = section
        val backgroundImageView = findViewById<FLMediaView>(R.id.section_cover_background_image)
        loadBackground(backgroundImageView, invite.image, section)
        findViewById<View>(R.id.section_cover_privacy_icon).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title_text_view).text = invite.title ?: ""
        findViewById<TextView>(R.id.subtitle_text_view).text = invite.description ?: ""
        findViewById<TextView>(R.id.author_text_view).text = invite.authorDisplayName ?: ""

        findViewById<View>(R.id.section_cover_action_follow).visibility = View.GONE
        findViewById<View>(R.id.section_cover_action_unfollow).visibility = View.GONE
        findViewById<View>(R.id.section_cover_overflow).visibility = View.INVISIBLE
        findViewById<View>(R.id.section_cover_contributor_avatars).visibility = View.GONE
        findViewById<View>(R.id.section_cover_invite_contributors).visibility = View.GONE
        findViewById<View>(R.id.section_cover_metric_bar).visibility = View.GONE
        findViewById<View>(R.id.section_cover_info).visibility = View.GONE
        updateAcceptInvite(section.remoteId, invite)
    }

    /**
     * Looked up with EntryPointAccessors.fromApplication in onBellToggle and initSubscribeStatus
     * to reach the MagazineRepository.
     */
    interface CoverSubscribeSource {
        val subscribeStatus: MagazineRepository
    }
}
