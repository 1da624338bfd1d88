package flipboard.activities

import app.ads2.SectionStateStore
import com.flipboard.branch.BranchRepository
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The state of a screen that shows one section feed (the local TV screen): the usage trackers
 * and flags of its sections, kept across configuration changes. The feed shows once
 * [loadFeed] was asked for; [selectedSectionId] is the key the feed was loaded under.
 * [branchRepository] and [flipboardManager] come from the app's dependency graph.
 */
class SectionFeedViewModel(
    private val branchRepository: BranchRepository,
    private val flipboardManager: FlipboardManager
) : StateViewModel(), SectionStateStore {

    override val sectionViews: MutableMap<Section, SectionViewUsageTracker> = LinkedHashMap()
    override val sectionFlags: MutableMap<Section, Boolean> = LinkedHashMap()
    override val sectionTitles: MutableMap<Section, String> = LinkedHashMap()
    override val savedItemIds: MutableMap<Section, String?> = LinkedHashMap()
    override var hasOpenedPreselectedItem: Boolean = false

    private var feedKey: String? = null
    private var enabled = false

    override val selectedSectionId: String?
        get() = feedKey

    /** Where the feed was opened from: the key it was loaded under. */
    override val entryPoint: String
        get() = feedKey ?: "layout"

    override fun isEnabled(): Boolean = enabled

    override fun setAllEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Starts showing the feed opened from [navFrom] (which also keys it). Asking again for the
     * same key keeps the state already gathered; a new key starts over.
     */
    fun loadFeed(navFrom: String) {
        if (feedKey != navFrom) {
            feedKey = navFrom
            sectionViews.clear()
            sectionFlags.clear()
            sectionTitles.clear()
        }
        enabled = true
    }

    /** Whether the user is signed in with an account (not an anonymous user). */
    val isSignedIn: Boolean
        get() = !flipboardManager.user.isAnonymous

    /** Whether the app was opened from a link that carried sharing properties. */
    val openedFromLink: Boolean
        get() = branchRepository.initialized
}
