/*
 * A header bar for a section screen that shows the section's title, follower count and follow,
 * personalize, invite and overflow buttons. setItem is the entry point: it picks the section to
 * show, stores it in currentSection, binds the texts and click listeners, and sets up the
 * subsections bar. The event-bus subscription created in init later compares each FollowingChanged
 * event with currentSection and reruns updateButtons. updateButtons decides the three button
 * visibilities in a fixed order, because each decision reads the result of the one before it.
 */
package app.topic

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.events.DefaultObserver
import extensions.bindText
import extensions.observeOnMain
import app.quaravan.QuaraVanSection
import app.ads2.CacheManager
import util.bindTo
import util.getActivity
import app.util.localize
import com.flipboard.data.models.BranchProperties
import com.flipboard.data.models.ValidSectionLink
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.FollowedTopicNavigator
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.formatFollowerCount
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import usage.UsageTracker
import flipboard.service.User
import flipboard.space.QuaraVanSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TopicHeaderView(context: Context) : ConstraintLayout(context) {
    private val tagView: TextView
    private val followerCountView: TextView
    private val followButton: FollowButton
    private val personalizeButton: View
    private val inviteButton: View
    private val overflowButton: View
    private val subsectionsBar: QuaraVanSubsectionsBar
    /**
     * Written by setItem and read by the FollowingChanged handler, which uses it to decide whether
     * an event belongs to this header.
     */
    private var currentSection: Section? = null

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.topic_header_view, this)
        findViewById<View>(R.id.topic_header_back_button).setOnClickListener(::onBackClick)
        tagView = findViewById(R.id.topic_header_tag)
        followerCountView = findViewById(R.id.topic_header_follower_count)
        followButton = findViewById(R.id.topic_header_follow_button)
        personalizeButton = findViewById(R.id.topic_header_personalize_button)
        inviteButton = findViewById(R.id.topic_header_invite_button)
        overflowButton = findViewById(R.id.topic_header_overflow_button)
        subsectionsBar = findViewById(R.id.topic_header_subsections_bar)
        // Events are observed on the main thread so that updateButtons can change view visibility
        // from the handler.
        User.eventBus.events()
            .filter { it is FollowingChanged }
            .map { it as FollowingChanged }
            .bindTo(this)
            .observeOnMain()
            .doOnNext {
                // Events are matched by remoteId, so a change to any other section leaves these
                // buttons as they are.
                if (currentSection?.remoteId == it.section.remoteId) {
                    updateButtons(it.section)
                }
            }
            .subscribeWith(DefaultObserver())
    }

    private fun onBackClick(v: View) {
        getActivity().onBackPressed()
    }

    /**
     * After customization, the callback opens the followed topic, passing both the original
     * section and the section1 value that the presenter returns.
     */
    private fun onPersonalizeClick(section: Section, v: View) {
        BoardCustomizePresenter.show(
            getActivity(),
            section,
            UsageEvent.MethodEventData.personalize,
            "layout_nav_bar"
        ) { section1 ->
            FollowedTopicNavigator.openFollowedTopic(
                this.getActivity(),
                section, "layout_nav_bar", section1
            )
        }
    }

    private fun onInviteClick(section: Section, v: View) {
        val authorAccount = FlipboardManager.instance.user.getAccount("flipboard")
        val sectionTitle = section.title
        // If there is no flipboard account or the section has no title, the click does nothing.
        if (authorAccount != null && sectionTitle != null) {
            UsageTracker.trackInvite(getActivity())
            // Building the invite runs on the IO dispatcher, and each emitted intent is started on
            // Main.
            GlobalScope.launch(Dispatchers.IO) {
                val context = this@TopicHeaderView.context
                // The author id is taken from the first non-null of these: the profile section's
                // remoteid, the userService's service, or the account's own service.
                val authorServiceId =
                    authorAccount.userService?.profileSection?.remoteid
                        ?: authorAccount.userService
                            ?.service
                        ?: authorAccount.service
                val branchProperties = BranchProperties(
                    CacheManager.getAuthStrippedRemoteId(section.remoteId),
                    authorServiceId,
                    FlipboardManager.instance.user.uid,
                    authorAccount.name,
                    sectionTitle,
                    authorAccount.profileImageUrl,
                    "",
                    section.meta.sourceURL
                )
                // collectLatest cancels the handling of an earlier intent if the flow emits a new
                // one before that handling finishes.
                FlipboardManager.instance.getInviteFlow(context, branchProperties)
                    .collectLatest { intent ->
                        withContext(Dispatchers.Main) {
                            context.startActivity(intent)
                            UsageTracker.trackEvent(
                                getActivity(),
                                "loading"
                            )
                        }
                    }
            }
        }
    }

    private fun onOverflowClick(
        parentSection: Section,
        section: Section?,
        subsections: List<ValidSectionLink>?,
        onSubsectionClick: ((ValidSectionLink) -> Unit)?,
        v: View
    ) {
        FastSectionSwitcher(getActivity(), parentSection, section, subsections, onSubsectionClick).show()
    }

    private fun updateButtons(newSection: Section) {
        val user = FlipboardManager.instance.user
        // Guests can never follow, whatever the section allows.
        val canFollow = (newSection.canFollow(user) && !user.isGuest)
        personalizeButton.visibility =
            if (canFollow && newSection.isFollowingAuthor && !user.isPersonalized)
                VISIBLE
            else
                GONE
        // This reads personalizeButton's visibility as just set, so personalize must be decided
        // first.
        inviteButton.visibility =
            if (personalizeButton.visibility == VISIBLE &&
                FlipboardManager.instance.isInviteEnabled() &&
                (newSection.isMagazine || newSection.isTopic)
            )
                VISIBLE
            else
                GONE
        // Example: with canFollow true, the user following the author, not personalized, invites
        // enabled and the section a topic, both personalize and invite are VISIBLE, so follow is
        // GONE. With invites disabled, invite is GONE and follow becomes VISIBLE.
        followButton.visibility =
            if (canFollow && inviteButton.visibility != VISIBLE)
                VISIBLE
            else
                GONE
        if (followButton.visibility == VISIBLE) {
            // Prefers the user's stored copy of the section, falling back to newSection when the
            // user has none with that id.
            val followableSection = user.findSectionById(newSection.remoteId) ?: newSection
            followButton.section = followableSection
            followButton.feedId = followableSection.remoteId
        }
    }

    fun setItem(
        parentSection: Section,
        section: Section?,
        navFrom: String,
        subsections: List<ValidSectionLink>?,
        parcelStateEmitter: QuaraVanSection.ParcelState?,
        onSubsectionClick: ((ValidSectionLink) -> Unit)?
    ) {
        // When section is null, the parent section is the one shown and tracked.
        val tag = section ?: parentSection
        currentSection = tag
        tagView.text = tag.title?.localize()
        // A null follower metric value becomes an empty string.
        tag.getMetrics("follower")
            .map { it.value?.run { formatFollowerCount(context, this) }.orEmpty() }
            .observeOnMain()
            .subscribe { followerCountView.bindText(it) }
        followButton.from = navFrom
        personalizeButton.setOnClickListener { onPersonalizeClick(tag, it) }
        // The invite is always built from parentSection, even when a child section is displayed.
        inviteButton.setOnClickListener { onInviteClick(parentSection, it) }
        // Sets the initial visibilities; later follow changes reach updateButtons through the
        // event-bus handler.
        updateButtons(tag)
        overflowButton.setOnClickListener { onOverflowClick(parentSection, section, subsections, onSubsectionClick, it) }
        // The bar is shown only when both the subsection list and the click callback are present.
        if (subsections == null || onSubsectionClick == null) {
            subsectionsBar.subsectionBarVisible = false
        } else {
            subsectionsBar.subsectionBarVisible = true
            subsectionsBar.bindSubsections(
                subsections,
                parentSection.remoteId,
                parcelStateEmitter,
                { onSubsectionClick(it) }
            )
        }
    }
}
