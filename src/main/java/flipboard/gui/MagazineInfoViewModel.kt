/*
 * Holds the magazine info dialog's state as read-only StateFlows and Compose states, and carries
 * out the dialog's actions. setSection must come first. It stores the section, fills the title,
 * image, description and author, derives the user's roles, subscribes to section events, and loads
 * the contributors and the notification status. updateRoles is the one place that recomputes
 * contributors, follow state and invite state. Email verification, leaving and removing a
 * contributor all call it again once the server answers. Rx subscriptions go into one
 * CompositeDisposable that is cleared in onCleared, while coroutine work runs in viewModelScope.
 */
package flipboard.gui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.social.CommentaryMapper
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import dagger.hilt.android.lifecycle.HiltViewModel
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.MagazineMenuActions
import flipboard.model.Author
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import magazine.MagazineRepository
import mapper.MagazineMapper
import rx.ObserverAdapter

/**
 * State and actions of [MagazineInfoDialog]. Made by the app's dependency graph
 * (app.config2.AppComponent), which hands in the mapper, the magazine repository and the opener of
 * section links.
 */
@HiltViewModel
class MagazineInfoViewModel @Inject constructor(
    private val magazineMapper: MagazineMapper,
    private val magazineRepository: MagazineRepository,
    private val openSectionLink: (Context, ValidSectionLink, String) -> Unit,
) : ViewModel() {

    /** What the follow button of the dialog does. */
    enum class FollowState { Follow, Unfollow, Owner, Loading }

    /** What the action of the contributors header does. */
    enum class InviteState { None, Verify, InviteOthers, Leave }

    /** Opens a section link from the dialog. */
    fun interface SectionLinkOpener {
        fun open(context: Context, link: ValidSectionLink, navFrom: String)
    }

    /**
     * Exposes the injected function through the SectionLinkOpener interface.
     */
    val openSectionLinkHandler = SectionLinkOpener { context, link, navFrom -> openSectionLink(context, link, navFrom) }

    /**
     * Each private MutableStateFlow is written only inside this class and exposed read-only
     * through asStateFlow. The initial values are what the dialog shows before setSection.
     */
    private val mutableTitle = MutableStateFlow("")
    val title: StateFlow<String> = mutableTitle.asStateFlow()

    private val mutableImageUrl = MutableStateFlow<String?>(null)
    val imageUrl: StateFlow<String?> = mutableImageUrl.asStateFlow()

    private val mutableDescription = MutableStateFlow("")
    val description: StateFlow<String> = mutableDescription.asStateFlow()

    private val mutableContributors = MutableStateFlow<List<Commentary>>(emptyList())
    val contributors: StateFlow<List<Commentary>> = mutableContributors.asStateFlow()

    /**
     * Starts as Loading, which disables the follow button and hides the contributor action until
     * updateRoles runs.
     */
    private val mutableFollowState = MutableStateFlow(FollowState.Loading)
    val followState: StateFlow<FollowState> = mutableFollowState.asStateFlow()

    private val mutableInviteState = MutableStateFlow(InviteState.None)
    val inviteState: StateFlow<InviteState> = mutableInviteState.asStateFlow()

    private val mutableAuthor = MutableStateFlow<Author?>(null)
    val author: StateFlow<Author?> = mutableAuthor.asStateFlow()

    private val mutableIsAuthor = MutableStateFlow(false)
    val isAuthorState: StateFlow<Boolean> = mutableIsAuthor.asStateFlow()

    private val mutableCurrentUserCommentary = MutableStateFlow<Commentary?>(null)
    val currentUserCommentary: StateFlow<Commentary?> = mutableCurrentUserCommentary.asStateFlow()

    /**
     * A Compose state rather than a flow. The toggle sets it at once, and setSection fills it from
     * the server.
     */
    private val mutableNotificationsEnabled = mutableStateOf(false)
    val notificationsEnabled: State<Boolean> = mutableNotificationsEnabled

    /** The contributor the owner chose to remove, waiting for confirmation. */
    val selectedCommentary: MutableState<Commentary?> = mutableStateOf(null)

    /**
     * The setter is private and renamed on the JVM so that it does not clash with
     * setLeaveMagazineDialogVisible, the public way to change the value.
     */
    var isLeaveMagazineDialogVisible by mutableStateOf(false)
        @JvmName("assignLeaveMagazineDialogVisible") private set

    /** Whether the remove-contributor confirmation is shown (a contributor was chosen). */
    val isRemoveContributorDialogVisible: Boolean
        get() = refreshing && selectedCommentary.value != null

    /**
     * Together with selectedCommentary, this decides whether the remove-contributor confirmation
     * shows. It is renamed for the same clash with setRefreshing.
     */
    @set:JvmName("assignRefreshing")
    private var refreshing by mutableStateOf(false)
    /**
     * Set by setSection. onNotificationsToggleChanged does nothing while it is null.
     */
    private var section: Section? = null
    private val disposables = CompositeDisposable()

    /** Shows [section]: its title, image, description, owner, contributors and the user's role. */
    fun setSection(section: Section) {
        this.section = section
        mutableTitle.value = section.title.orEmpty()
        mutableImageUrl.value = section.getImageUrl()
        mutableDescription.value = section.meta.authorDescription.orEmpty()
        mutableAuthor.value = Author(
            authorDisplayName = section.meta.authorDisplayName,
            authorUsername = section.meta.authorUsername,
            authorImage = section.meta.authorImage,
            userid = section.getUserId()
        )
        updateRoles(section)
        // Recomputes the roles on the main thread whenever an event for the same section arrives.
        disposables.add(Section.eventBus.events()
            .filter { it.section.isSameSection(section) }
            .observeOnMain()
            .subscribe { updateRoles(section) })
        section.loadContributors()
        viewModelScope.launch {
            // Runs in viewModelScope, so the answer is dropped if the model is cleared first.
            mutableNotificationsEnabled.value = magazineRepository.getMagazineSubscriptionStatus(section.remoteId)
        }
    }

    private fun updateRoles(section: Section) {
        val user = FlipboardManager.instance.user
        val isOwner = section.isOwnedBy(user)
        mutableIsAuthor.value = isOwner
        // The owner, listed by the server too, has the dialog's owner row.
        val legacyContributors = section.contributors.orEmpty().filter { it.type != "owner" }
        mutableContributors.value = legacyContributors.map { CommentaryMapper.toCommentaryFromLegacy(it) }
        // The user's own contributor entry, matched by user id. A non-null value means the user
        // contributes.
        val own = legacyContributors.firstOrNull { it.userid == user.uid }
        mutableCurrentUserCommentary.value = own?.let { CommentaryMapper.toCommentaryFromLegacy(it) }
        // Ownership wins over following, so an owner who also follows still gets Owner.
        mutableFollowState.value = when {
            isOwner -> FollowState.Owner
            user.isFollowing(section) -> FollowState.Unfollow
            else -> FollowState.Follow
        }
        // Example: a contributor with a verified email gets InviteOthers when the magazine's
        // contributors may invite. Without that permission, the same contributor gets Leave. An
        // owner without a verified email gets Verify. Anyone else gets None.
        val canInvite = isOwner || (own != null && section.meta.magazineContributorsCanInviteOthers)
        mutableInviteState.value = when {
            canInvite && !user.hasVerifiedEmail() -> InviteState.Verify
            canInvite -> InviteState.InviteOthers
            own != null -> InviteState.Leave
            else -> InviteState.None
        }
    }

    fun followMagazine(section: Section) {
        FlipboardManager.instance.user.followSection(section, true, true, "magazine_view", null, null, null, null)
        // The button switches at once, without waiting for the follow request.
        mutableFollowState.value = FollowState.Unfollow
    }

    fun unfollowMagazine(section: Section) {
        FlipboardManager.instance.user.unfollow(section, true, "magazine_view")
        mutableFollowState.value = FollowState.Follow
    }

    /** Shares the magazine through the system share sheet (the owner's action). */
    fun shareMagazine(activity: FlipboardActivity, section: Section) {
        MagazineMenuActions.shareSectionMenu(activity, section, section.meta.rootTopic, "magazine_view")
    }

    /** Opens the magazine's settings (the owner's action). */
    fun editMagazine(activity: FlipboardActivity, section: Section) {
        // Looks the magazine up by target, then by remote id. If neither finds it, nothing opens.
        val magazine = FlipboardManager.instance.user.getMagazineByTarget(section.meta.magazineTarget)
            ?: FlipboardManager.instance.user.getMagazineById(section.remoteId)
            ?: return
        MagazineMenuActions.showMagazineOptionsMenu(activity, section, magazine, UsageEvent.MethodEventData.magazine_view, "magazine_view")
    }

    /** Turns the magazine's notifications on or off on the server; the switch follows the answer. */
    fun onNotificationsToggleChanged(enabled: Boolean) {
        val section = section ?: return
        // The switch flips at once and is turned back if the server reports failure.
        mutableNotificationsEnabled.value = enabled
        viewModelScope.launch {
            val done = magazineRepository.setMagazineNotificationStatus(enabled, listOf(section.remoteId))
            if (!done) mutableNotificationsEnabled.value = !enabled
        }
    }

    /** Sends the email confirmation again, so the user can invite once the address is verified. */
    fun startVerification(activity: FlipboardActivity, section: Section) {
        // The request runs on the IO scheduler and the answer arrives on the main thread. A
        // reported success or failure shows a toast and refreshes the roles; a stream error only
        // shows the toast.
        disposables.add(FlipboardManager.instance.flapClient.client.resendEmailConfirmation()
            .subscribeOnIo()
            .observeOnMain()
            .subscribe({ response ->
                if (response.success) {
                    activity.toastHelper().showMessage(activity.getString(res.R.string.verification_email_sent))
                } else {
                    activity.toastHelper().showError(activity.getString(res.R.string.error_generic_short))
                }
                updateRoles(section)
            }, {
                activity.toastHelper().showError(activity.getString(res.R.string.error_generic_short))
            }))
    }

    /** Shares an invite to contribute to the magazine. */
    fun inviteOthers(activity: FlipboardActivity, section: Section) {
        MagazineMenuActions.openInviteContributors(activity, section)
        MagazineMenuActions.logInviteContributors(section)
    }

    fun setLeaveMagazineDialogVisible(visible: Boolean) {
        isLeaveMagazineDialogVisible = visible
    }

    /** The user stops contributing to the magazine. */
    fun leaveMagazine(section: Section) {
        isLeaveMagazineDialogVisible = false
        // Without a magazine target nothing is sent, although the confirmation is already hidden.
        val target = section.meta.magazineTarget ?: return
        val user = FlipboardManager.instance.user
        // Roles are recomputed on success and failure alike.
        section.removeContributorById(target, user.uid, object : FlapClient.DefaultObserver<Map<String, Any>>() {
            override fun notifySuccess(result: Map<String, Any>) {
                updateRoles(section)
            }

            override fun notifyFailure(msg: String) {
                updateRoles(section)
            }
        })
    }

    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
        // Turning refreshing off also drops the chosen contributor, which hides the confirmation.
        if (!refreshing) selectedCommentary.value = null
    }

    /** The owner removes [commentary]'s author from the magazine's contributors. */
    fun removeContributor(section: Section, commentary: Commentary?) {
        // Hides the confirmation first, so it closes even when nothing is sent below.
        setRefreshing(false)
        val target = section.meta.magazineTarget ?: return
        // Uses userid, or authorId when userid is null. Without either, no request is made.
        val userId = commentary?.userid ?: commentary?.authorId ?: return
        section.removeContributorById(target, userId, object : FlapClient.DefaultObserver<Map<String, Any>>() {
            override fun notifySuccess(result: Map<String, Any>) {
                // Drops the removed user from the section's list, so updateRoles no longer shows
                // them.
                section.contributors = section.contributors?.filterNot { it.userid == userId }?.toMutableList()
                updateRoles(section)
            }

            override fun notifyFailure(msg: String) {
                updateRoles(section)
            }
        })
    }

    override fun onCleared() {
        // Disposes the Rx subscriptions, including the section event subscription, so no update
        // reaches a cleared model.
        disposables.clear()
        super.onCleared()
    }
}
