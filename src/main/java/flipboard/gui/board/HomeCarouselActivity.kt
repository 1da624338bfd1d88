/*
 * Hosts the home carousel screen, and onCreate takes one of two paths: a logged-in user is sent to
 * another screen and the activity finishes, while any other user gets the view model, a carousel
 * presenter and a bottom-navigation presenter that owns the content view. createIntent writes
 * target extras (page index, group id, section id). onCreate copies them into the view model once
 * through initialize, and onNewIntent later hands them to selectPage. Most StateActivity hooks
 * delegate to the two lateinit presenters, which exist only on the second path. onResume posts a
 * chain of startup prompts, and stopTraceWith ends the shared trace that onCreate starts.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import com.flipboard.branch.BranchRepository
import com.flipboard.data.models.BranchProperties
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.StateViewModel
import flipboard.gui.BottomNavUi as BottomNavUiPresenter
import flipboard.gui.HomeCarouselView as HomeCarouselPresenter
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.AppPromptManager as AppRater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.globalSharedPrefs
import consent.ConsentManager
import app.experiments.ExperimentOverrides
import extensions.getIntExtraSafely
import extensions.getStringExtraSafely
import app.feed.holder.ViewHistoryHelper
import perf.PerformanceTrace
import app.login.PrivacyPolicyState
import app.events.DefaultObserver
import app.tile.TocView
import app.ads2.AppLog
import app.ads2.CommunicationSeenStore
import app.ads2.LocalTopicPrompt
import app.ads2.Navigator
import app.ads2.SectionOpener
import app.ads2.SectionStateStore
import app.ads2.UserCommsManager
import util.bindToActivity
import widget.WidgetLaunchHelper

class HomeCarouselActivity : StateActivity() {
    /**
     * ViewModelProvider scoped to this activity returns the same HomeViewModel after a
     * configuration change, so state kept there outlives the activity instance.
     */
    private val viewModel: HomeViewModel by lazy { ViewModelProvider(this).get(HomeViewModel::class.java) }
    private lateinit var homeCarouselPresenter: HomeCarouselPresenter
    private lateinit var bottomNavUiPresenter: BottomNavUiPresenter
    /**
     * Both launch flags are set in onCreate and cleared in onPause, so showStartupDialogs sees
     * them only on the first resume after creation.
     */
    private var fromFirstLaunch = false
    private var startupLaunch = false


    /**
     * Returns true only when the experiment is on and the tooltip has not been seen;
     * refreshTooltip is called in that case, but the tooltip is not marked as seen here.
     */
    private fun maybeShowSearchTopicsTooltip(): Boolean {
        var displayed: Boolean = false
        if (ExperimentOverrides.isSearchMoreTopicsEnabled() && !CommunicationSeenStore.hasSeenUserComm("search_more_topics_tooltip")) {
            homeCarouselPresenter.refreshTooltip()
            displayed = true
        }
        return displayed
    }

    //region StateActivity

    override fun provideViewModel(): HomeViewModel {
        return viewModel
    }

    override fun getFeedItems(): List<FeedItem> {
        // A null list from the presenter is turned into an empty list, so callers never get null.
        return bottomNavUiPresenter.getFeedItems() ?: emptyList()
    }

    override fun getCurrentPageName(): String {
        return bottomNavUiPresenter.getCurrentPageName()
    }

    override fun getSection(): Section? {
        return bottomNavUiPresenter.getCurrentSection()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int , intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, intent)
        // The context string "app_launch" matches the one showStartupDialogs passes to
        // shouldShowLocalTopicDialog.
        LocalTopicPrompt.onActivityResult(this, requestCode, resultCode, "app_launch")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The trace starts before super.onCreate so setup time is included; it is kept in the
        // companion object until stopTraceWith ends it.
        activityTrace = PerformanceTrace.startTrace("Time to home feed content")
        super.onCreate(savedInstanceState)
        usesHomeLayout = true
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"

        fromFirstLaunch = intent.getBooleanExtra("from_first_launch", false)
        // newUser needs both extras; for example, new_user=true with from_first_launch=false gives
        // false.
        val newUser = fromFirstLaunch && intent.getBooleanExtra("new_user", false)
        AppLog.getInternal().info("Is from first launch: $fromFirstLaunch - Is new user: $newUser")
        startupLaunch = navFrom == "startup"

        // This path finishes before the presenters are created, which is why onDestroy checks
        // isInitialized.
        if (FlipboardManager.instance.isLoggedIn) {
            if (FlipboardManager.instance.isBriefingPlus()) {
                SectionOpener.openFlipboardOrStore(this, navFrom, "briefing_plus_unknown")
            } else {
                globalSharedPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                val startMagazineIntent = Navigator.createIntent(this, navFrom)
                // All extras of the incoming intent are copied, so target extras reach the
                // forwarded screen too.
                startMagazineIntent.putExtras(intent)
                startActivity(startMagazineIntent)
            }
            finish()
            return
        }

        setLoadingVisible(true)
        // The lambda runs only on the first call for this view model, so a recreated activity does
        // not overwrite targets already held by the view model.
        viewModel.initialize {
            it.targetPageIndex = intent.getIntExtraSafely("extra_target_page_index", 0)
            it.targetGroupId = intent.getStringExtraSafely("extra_home_carousel_target")
            it.targetSectionId = intent.getStringExtraSafely("extra_home_carousel_target_section_id")
        }
        // The saved bundle lets the presenter restore what saveState wrote in onSaveInstanceState.
        homeCarouselPresenter = HomeCarouselPresenter(this, viewModel, savedInstanceState)
        val contentGuideGroupId = intent.getStringExtra("extra_content_guide_target_group_id")
        // The bottom navigation wraps the carousel presenter, and its content view becomes the
        // activity's root view.
        bottomNavUiPresenter = BottomNavUiPresenter(this, viewModel, homeCarouselPresenter, contentGuideGroupId, navFrom)
        setContentView(bottomNavUiPresenter.contentView)
        swipeBackEnabled = false
        addBackPressListener { handleBackPress() }
        val launchFrom = intent.getStringExtraSafely("launch_from")
        // Widget launches go through WidgetLaunchHelper with a fixed section path; other
        // launch_from values skip this step.
        if (launchFrom == "widget") {
            WidgetLaunchHelper.handleLaunch(intent, "auth/flipboard/coverstories", null, null)
        }

        val currentPrefs = FlipboardManager.instance.user
        // When isPhoneLayoutAt is true for the current time, the remote id override on the user is
        // cleared.
        if (currentPrefs.isPhoneLayoutAt(System.currentTimeMillis())) {
            currentPrefs.setRemoteIdOverride(null)
        }

        // Stored deep-link properties are used only for users who are not new; their remoteId is
        // opened as a section on top of the home screen.
        if (!newUser) {
            val branchProperties = viewModel.getBranchProperties(this)
            if (branchProperties != null) {
                SectionNavigator.fromSectionIdOnly(branchProperties.remoteId)
                    .launchSection(this, "branch_deep_link")
            }
        }
    }

    override fun onDestroy() {
        if (this::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.onDestroy()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A reused activity jumps to the requested page, which defaults to 0 when the extra is
        // missing.
        val pageIndex = intent.getIntExtraSafely("extra_target_page_index", 0)
        val groupId = intent.getStringExtraSafely("extra_content_guide_target_group_id")
        val navFrom = intent.getStringExtraSafely("flipboard_nav_from")
        // A logged-in launch finishes before the presenter exists, so the call is skipped in that
        // case.
        if (this::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.selectPage(pageIndex, groupId, navFrom)
        }
    }

    override fun onPause() {
        fromFirstLaunch = false
        startupLaunch = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        AppRater.maybeShowRateDialog(this)

        // Posting to the root view defers the prompts until after the current message, when the
        // layout is attached.
        getRootLayout().post {
            showStartupDialogs()
        }

        // A new subscription is made on each resume; only the follow-tab tip id is acted on, and
        // the tip is anchored to the table-of-contents item view.
        UserCommsManager.tipEventBus.events().bindToActivity(this)
            .doOnNext { tipId ->
                if (tipId == "follow_tab_tip_id") {
                    UserCommsManager.showTipCallback(
                        this@HomeCarouselActivity,
                        "follow_tab_tip_id",
                        bottomNavUiPresenter.getTocItemView()
                    )
                }
            }
            .subscribe(DefaultObserver())
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        homeCarouselPresenter.onEnter()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.saveState(outState)
    }

    //endregion

    private fun showStartupDialogs() {
        // The checks form a chain where the first true condition stops the rest. When consent must
        // be requested, only a log line is written. The later checks run only on a startup launch
        // that is not the first launch. For example, with navFrom "startup", no privacy dialog due
        // and the experiment off, the local topic check comes next.
        if (ConsentManager.shouldRequestConsent(this)) {
            val log = AppLog.getInternal()
            if (log.isEnabled()) {
                // The default logger uses the bare tag; any other logger is tagged as "tag: name".
                Log.d(if (log === AppLog.DEFAULT) AppLog.getTag() else AppLog.getTag() + ": " + log.name, "attempting to show GDPR consent prompt")
            }
        } else
            if (!fromFirstLaunch && startupLaunch) {
            if (PrivacyPolicyState.shouldShowPrivacyDialog(this)) {
                val log = AppLog.getInternal()
                if (log.isEnabled()) {
                    Log.d(if (log === AppLog.DEFAULT) AppLog.getTag() else AppLog.getTag() + ": " + log.name, "Showing privacy policy changed dialog")
                }
            } else if (maybeShowSearchTopicsTooltip()) {
                val log = AppLog.getInternal()
                if (log.isEnabled()) {
                    Log.d(if (log === AppLog.DEFAULT) AppLog.getTag() else AppLog.getTag() + ": " + log.name, "Showing search more topics hint")
                }
            } else if (LocalTopicPrompt.shouldShowLocalTopicDialog(this, "app_launch")) {
                val log = AppLog.getInternal()
                if (log.isEnabled()) {
                    Log.d(if (log === AppLog.DEFAULT) AppLog.getTag() else AppLog.getTag() + ": " + log.name, "showing local topics prompt")
                }
            } else if (!CommunicationSeenStore.hasSeenUserComm("personalize_for_you")) {
                // This branch only records the communication as seen, so on the next qualifying
                // launch the chain moves past it.
                UserCommsManager.setSeenUserComm("personalize_for_you")
            } else if (bottomNavUiPresenter.showEduOnProfile(ViewHistoryHelper::showProfileTabTooltip)) {
                val log = AppLog.getInternal()
                if (log.isEnabled()) {
                    Log.d(if (log === AppLog.DEFAULT) AppLog.getTag() else AppLog.getTag() + ": " + log.name, "Showing view history EDU")
                }
            } else if (ConsentManager.tryLoadConsent(this, true)) {
                val log = AppLog.getInternal()
                if (log.isEnabled()) {
                    Log.d(if (log === AppLog.DEFAULT) AppLog.getTag() else AppLog.getTag() + ": " + log.name, "attempting to show GDPR consent prompt, forcing a use of the consent library")
                }
            }
        }
    }

    // An open sheet consumes the back press before the bottom navigation does
    private fun handleBackPress(): Boolean {
        // A true result tells the back-press listener that the press was consumed.
        if (bottomSheetLayout.isSheetShowing) {
            bottomSheetLayout.dismissSheet()
            return true
        } else {
            return bottomNavUiPresenter.handleBackPress()
        }
    }

    companion object {
        /**
         * A single nullable trace is shared by every instance; it is null before the first
         * onCreate and after stopTraceWith.
         */
        private var activityTrace : Trace? = null

        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context , navFrom: String , carouselAction: CarouselAction? = null): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            // NEW_TASK with CLEAR_TASK clears the existing task, so the home screen starts as the
            // root of a fresh task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

            // Example: SectionAction("x") sets the target to "section" and the section id to "x".
            // CoverStoriesAction is a SectionAction, so it sets "section" with its fixed id. Every
            // other action sets a null target.
            val targetPage: String? = when (carouselAction) {
                is CarouselAction.CreateBoardAction -> "create_board"
                is CarouselAction.SectionAction -> {
                    intent.putExtra("extra_home_carousel_target_section_id", carouselAction.sectionId)
                    "section"
                }
                else -> null
            }
            // putExtra with a null value still adds the key, and the reader then gets null.
            intent.putExtra("extra_home_carousel_target", targetPage)
            // Example: PageOneAction gives 1, ContentGuideAction gives 2 and also stores its group
            // id (which may be null), and any action without a page gives 0.
            val carouselPageIndex = when (carouselAction) {
                is CarouselAction.PageOneAction -> 1
                is CarouselAction.ContentGuideAction -> {
                    intent.putExtra("extra_content_guide_target_group_id", carouselAction.contentGuideGroupId)
                    2
                }
                is CarouselAction.PageThreeAction -> 3
                is CarouselAction.PageFourAction -> 4
                else -> 0
            }
            intent.putExtra("extra_target_page_index", carouselPageIndex)
            return intent
        }

        /**
         * Synchronized so two callers cannot stop the same trace; after the first call the field
         * is null, so later calls neither run addAttributes nor stop anything.
         */
        @Synchronized
        fun stopTraceWith(addAttributes: ((Trace) -> Unit)) {
            val trace = activityTrace
            trace?.let {
                addAttributes(trace)
                trace.stop()
            }
            activityTrace = null
        }
    }

    /**
     * SectionAction is open so CoverStoriesAction can reuse it with a fixed section id; each
     * subclass maps to at most one target name and one page index in createIntent.
     */
    sealed class CarouselAction {
        open class SectionAction(val sectionId: String) : CarouselAction()

        class CoverStoriesAction : SectionAction("auth/flipboard/coverstories")

        class PageThreeAction : CarouselAction()

        class CreateBoardAction : CarouselAction()

        class PageFourAction : CarouselAction()

        class ContentGuideAction(val contentGuideGroupId: String? = null) : CarouselAction()

        class PageOneAction : CarouselAction()
    }

    /**
     * Holds the carousel targets read from the launch intent together with the per-section maps
     * and table-of-contents settings the carousel views read and write.
     */
    class HomeViewModel(

        private val branchRepository: BranchRepository,

    ) : StateViewModel(), SectionStateStore, TocView.TocModel {
        public fun getBranchProperties(context: Context): BranchProperties? {
            return branchRepository.getStoredProperties(context)
        }

        fun initialize(initialization: (HomeViewModel) -> Unit) {
            // The flag is set before the callback runs, so a callback that calls initialize again
            // does not run twice.
            if (!initialized) {
                initialized = true
                initialization(this)
            }
        }

        var targetGroupId: String? = null
        var targetSectionId: String? = null
        var targetPageIndex: Int = 0
        private var loaded = false
        private var tabTipShown = false
        /**
         * LinkedHashMap keeps sections in insertion order, so iteration follows the order they
         * were added.
         */
        override val sectionViews: MutableMap<Section, SectionViewUsageTracker> =
            LinkedHashMap<Section, SectionViewUsageTracker>()
        private var initialized = false
        private var carouselKey: String = "home_carousel"
        override val sectionFlags: MutableMap<Section, Boolean> = LinkedHashMap<Section, Boolean>()
        override val sectionTitles: MutableMap<Section, String> = LinkedHashMap<Section, String>()
        override val savedItemIds: MutableMap<Section, String?> = LinkedHashMap<Section, String?>()
        override var hasOpenedPreselectedItem: Boolean = false

        /** The feeds of the home carousel are entered from the home screen. */
        override val entryPoint: String
            get() = "home_carousel"
        private var feedFilter: TocView.TocCategory = TocView.TocCategory.ALL
        override var searchText: CharSequence = ""
        override var sortOrder: TocView.SortOrder = TocView.SortOrder.USER_DEFINED

        override fun isEnabled(): Boolean {
            // Starts false and changes only through setAllEnabled.
            return loaded
        }

        override fun canReorder(): Boolean {
            return tabTipShown
        }


        override fun setAllEnabled(enabled: Boolean) {
            loaded = enabled
        }


        override val selectedSectionId: String?
            get() = carouselKey

        /**
         * Backed by feedFilter, which starts at TocCategory.ALL.
         */
        override var category: TocView.TocCategory
            get() = feedFilter
            set(value) {
                feedFilter = value
            }

        /**
         * Reflects the last value set and starts false; canReorder reads it.
         */
        override var filtered: Boolean
            get() = tabTipShown
            set(value) {
                tabTipShown = value
            }
    }
}
