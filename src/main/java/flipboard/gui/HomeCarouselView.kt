/*
 * Builds the home carousel page: it inflates a layout holding a view pager of favorite sections, a
 * sliding title strip and an edit-home button, and hands them to a HomeCarouselAdapter. On
 * construction it decides whether saved state is fresh enough to restore. After the first layout
 * pass it loads favorites and picks the starting page from the view model's target or the saved
 * section id. Each favorites update reloads the sections, which may then scroll to a newly created
 * board or show a deferred tooltip. Page changes write the view model's target, and topic taps
 * create boards, behind a sign-in prompt while sign-in is pending.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import dialogs.AlertDialogBuilder
import dialogs.ConfirmDialog
import util.SessionEvents as AppStateHelper
import extensions.clamp
import extensions.observeOnMain
import util.resolveColor
import extensions.subscribeOnIo
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.showFavoritesFullAlert
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.gui.board.MagazineMenuActions
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.FeedItemActions
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.BoardTask
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import app.events.DefaultObserver
import resources.R
import time.toMillis
import usage.UsageTracker
import app.ads2.ActivityContextHelper
import app.ads2.CommunicationSeenStore
import app.ads2.SignIn
import util.UsageEventFactory
import app.ads2.UserCommsManager
import io.reactivex.Observable

/**
 * Exposes contentView as its CarouselPage view; handleBack, onActivityResult, saveState and
 * clearPendingCallback are never called from inside this class and take their input from the host.
 */
class HomeCarouselView(
    private val activity: FlipboardActivity,
    model: HomeCarouselActivity.HomeViewModel,
    savedInstanceState: Bundle?
) : CarouselPage {

    /**
     * Becomes true after the first favorites load is applied; until then page changes leave the
     * model's target alone and refreshTooltip only defers.
     */
    private var sectionsLoaded = false
    /**
     * Pairs onEnterCarousel with onLeaveCarousel so the enter event is logged and flip-open
     * toggled once per enter/leave cycle.
     */
    private var enterLogged = false
    // Set by a logout event; cleared after the next login event.
    private var inBackground = false

    /**
     * Inflated with a null parent, hence the lint suppression; the views below are looked up from
     * it, and property initializers run in declaration order, so it must stay declared first.
     */
    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
    private val viewPager: HomeCarouselViewPager = contentView.findViewById(R.id.home_carousel_viewpager)
    private val headerWrapper: View = contentView.findViewById(R.id.home_carousel_header_wrapper)
    private val titleSlider: SlidingTitleLayout = contentView.findViewById(R.id.home_carousel_title_slider)
    private val editHomeView: View = contentView.findViewById(R.id.home_carousel_header_edit_home)
    /**
     * Assigned in init, because its restore state depends on the freshness check made there.
     */
    private val carouselAdapter: HomeCarouselAdapter
    /**
     * Set when refreshTooltip runs before sections are loaded; the favorites-updated handler
     * retries the tooltip after the next load.
     */
    private var tooltipPending = false

    // Whether the header wrapper is currently in front of the pager.
    private var inFavoritesMode = true

    override val view: View get() = contentView
    fun getCarouselAdapter(): HomeCarouselAdapter = carouselAdapter

    /**
     * Records a board just added to favorites so the next sections reload can scroll to it;
     * canPersonalize decides whether the customize sheet opens afterwards.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)
    private var pendingNewlyAdded: NewlyAddedSection? = null

    fun getFeedItems(): List<FeedItem> = carouselAdapter.getFeedItems()

    fun getCurrentSectionId(): String? = carouselAdapter.getSectionIdAt(viewPager.currentItem)

    init {
        // Only restore section content if the saved id is recent enough.
        val savedSectionId: String?
        val restoreState: Pair<Int, Bundle>?
        val sectionIdTimestamp = savedInstanceState?.getLong("saved_section_id_timestamp") ?: 0L
        // A missing timestamp reads as 0, so its age equals the time since boot. Example: with a
        // 300-second limit, a bundle saved 200 s earlier restores and one saved 400 s earlier is
        // ignored.
        if (savedInstanceState != null &&
            SystemClock.elapsedRealtime() - sectionIdTimestamp < ConfigSettingStore.getSetting().maxStateRestoreAgeSeconds.toMillis()
        ) {
            savedSectionId = savedInstanceState.getString("saved_section_id")
            val presenterSavedState = savedInstanceState.getBundle("section_presenter")
            // saveState writes presenter state only for a page scrolled away from its top, so it
            // may be absent; the page index travels with it so the adapter knows which page it
            // belongs to.
            restoreState = if (presenterSavedState != null) {
                Pair(
                    savedInstanceState.getInt("section_presenter_page"),
                    presenterSavedState
                )
            } else null
        } else {
            savedSectionId = null
            restoreState = null
        }

        // The adapter calls back into this view to fade the edit button, to handle a topic tapped
        // on the create-board page, and to reorder the header and pager when the flip-open state
        // changes.
        carouselAdapter = HomeCarouselAdapter(
            activity, model, viewPager, titleSlider,
            onScrollPositionChanged = { alpha -> onScrollPositionChanged(alpha) },
            onCreateBoardClickListener = { topic -> onTopicSelected(topic) },
            onFlipOpenStateChanged = { isVisible -> moveHeaderWrapper(isVisible) }
        )
        carouselAdapter.setRestoreState(restoreState)
        viewPager.adapter = carouselAdapter
        // The gap between pages is filled with the divider color.
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_divider_width)
        viewPager.setPageMarginDrawable(
            ColorDrawable(
                activity.resolveColor(R.color.carousel_divider)
            )
        )
        editHomeView.setOnClickListener { onEditHomeClick(it) }

        // Posted so the initial page choice runs on a later main-thread pass, after the
        // constructor and the adapter wiring have finished.
        contentView.post { loadInitialSection(model, savedSectionId) }
        FeedItemActions.observeUserEvents(activity, contentView)
        // Bound to the activity through ActivityContextHelper. Each FavoritesUpdated reloads
        // without a target id, so the current page is kept, then applies any pending new board and
        // retries a deferred tooltip.
        ActivityContextHelper.bindTo(FavoritesRepository.events.observe(), activity).subscribe { event ->
            if (event is FavoritesRepository.FavoritesEvent.FavoritesUpdated) {
                loadSections { applyPendingNewlyAdded()
                    if (tooltipPending) refreshTooltip()
                }
            }
        }

        // Re-sync favorites at most once every 15 minutes.
        val now = SystemClock.elapsedRealtime()
        // lastRestoreTime lives in the companion object, so this throttle is shared by every
        // instance in the process: a carousel built 10 minutes after a sync skips it, one built 16
        // minutes after syncs again. The time is recorded only when a sync actually runs.
        if (now - lastRestoreTime > RESTORE_FAVORITES_DELAY_MS &&
            FlipboardManager.instance.user.isSignedIn()
        ) {
            FavoritesRepository.syncFavorites()
            lastRestoreTime = now
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0 to match the pager's initial item; reselecting the same position does
            // nothing.
            private var lastPosition = 0
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                if (lastPosition != position) {
                    // Turns setRefreshing2 off on the page being left and on for the new page only
                    // while the activity is active.
                    carouselAdapter.getPageViewAt(lastPosition)?.setRefreshing2(false, false)
                    carouselAdapter.getPageViewAt(position)?.setRefreshing2(activity.isActive(), false)
                    lastPosition = position
                    // The last index is the create-board page, which is why it maps to the
                    // "create_board" target below.
                    if (position == carouselAdapter.lastIndex) {
                        carouselAdapter.currentCarouselPage?.logEnter()
                    }
                    // loadInitialSection's own setCurrentItem runs before the first load; this
                    // guard keeps it from overwriting the target that method just read.
                    if (sectionsLoaded) {
                        if (position == carouselAdapter.lastIndex) {
                            model.targetGroupId = "create_board"
                            model.targetSectionId = null
                        } else {
                            model.targetGroupId = "section"
                            // Position 0 stores a null section id, so a later "section" target
                            // loads with no page id.
                            val section = if (position == 0) null else carouselAdapter.getSectionAt(position)
                            model.targetSectionId = section?.remoteId
                        }
                    }
                    UserCommsManager.onCarouselPageChanged(activity, titleSlider.getCurrentSelected())
                }
            }
        })

        // Only session events for this activity pass the filter. A login always requests a
        // refresh, and after an earlier logout it also cancels the current page's pending delayed
        // refresh.
        ActivityContextHelper.bindTo(
            AppStateHelper.events().filter { it.activity === activity }
                .doOnNext { event ->
                    if (event is AppStateHelper.SessionEvent.LoginEvent) {
                        carouselAdapter.requestRefresh()
                        if (inBackground) {
                            carouselAdapter.getPageViewAt(carouselAdapter.currentPosition)
                                ?.cancelPendingDelayedRefresh()
                            inBackground = false
                        }
                    } else if (event is AppStateHelper.SessionEvent.LogoutEvent) {
                        inBackground = true
                    }
                },
            activity
        ).subscribe()
    }

    /**
     * Back is consumed in two stages: first the current feed scrolls to its top, then the pager
     * returns to page 0. It returns false only when already at the top of page 0, leaving the
     * press to the host.
     */
    fun handleBack(): Boolean {
        val currentPage = carouselAdapter.getPageViewAt(carouselAdapter.currentPosition)
        return when {
            currentPage != null && !currentPage.isAtTop -> {
                currentPage.returnToTopOfFeed()
                true
            }
            viewPager.currentItem != 0 -> {
                viewPager.setCurrentItem(0)
                true
            }
            else -> false
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Acts only on request code 1338 with an OK result and non-null data.
        if (requestCode == 1338 &&
            resultCode == Activity.RESULT_OK && data != null
        ) {
            // requireNotNull throws IllegalArgumentException if the result lacks magazine_id.
            val groupId = requireNotNull(data.getStringExtra("magazine_id"))
            val showList = data.getBooleanExtra("add_to_home", false)
            val responseWasGroup = data.getBooleanExtra("magazine_was_group", false)
            if (showList) {
                // Jumps without animation to the last page, then animates over 1500 ms to
                // groupId's page, the same pattern applyPendingNewlyAdded uses.
                viewPager.setCurrentItem(carouselAdapter.lastIndex, false)
                viewPager.smoothScrollToPosition(carouselAdapter.findPageIndex(groupId), 1500)
            }
            if (responseWasGroup) {
                // The editor opens only if the id matches one of the user's magazines.
                FlipboardManager.instance.user.magazines
                    .find { it.remoteid == groupId }
                    ?.let { MagazineMenuActions.openMagazineEditor(it, activity, null, "magazine_create") }
            }
        }
    }

    // Retries a topic selection once the user has signed in.
    private var pendingCallback: (() -> Unit)? = null

    /**
     * Runs the stored retry before clearing it, so a topic selection saved before sign-in fires
     * once; it does nothing when none is pending.
     */
    fun clearPendingCallback() {
        pendingCallback?.invoke()
        pendingCallback = null
    }

    /**
     * Mirrors init: the id and elapsedRealtime timestamp let the freshness check run on restore.
     * Presenter state is written only for a page scrolled away from its top, so a page at the top
     * restores without it.
     */
    fun saveState(outState: Bundle) {
        val section = getCurrentSection()
        outState.putString("saved_section_id", section?.remoteId)
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        val pagePosition = carouselAdapter.currentPosition
        val currentPage = carouselAdapter.getPageViewAt(pagePosition)
        if (currentPage != null && !currentPage.isAtTop) {
            outState.putBundle("section_presenter", currentPage.savedState)
            outState.putInt("section_presenter_page", pagePosition)
        }
    }

    fun getCurrentSection(): Section? = carouselAdapter.getSectionAt(viewPager.currentItem)

    /**
     * Later calls before onLeaveCarousel neither log nor change flip-open.
     */
    override fun onEnterCarousel(id: String?, source: String?) {
        if (!enterLogged) {
            enterLogged = true
            val params = Bundle()
            params.putString("source", source)
            FlipboardManager.instance.analytics.logEvent("home_carousel_enter", params)
            carouselAdapter.setFlipOpen(true)
        }
    }

    override fun onLeaveCarousel() {
        if (enterLogged) {
            enterLogged = false
            carouselAdapter.setFlipOpen(false)
        }
    }

    /**
     * Called early, it only sets tooltipPending. Otherwise the tooltip shows only when there are
     * zero favorites, anchored on the title item of the last page, and its callback marks it as
     * seen.
     */
    fun refreshTooltip() {
        if (sectionsLoaded) {
            tooltipPending = false
            if (FavoritesRepository.favoriteCount == 0) {
                UserCommsManager.showTooltip(
                    activity,
                    "search_more_topics_tooltip",
                    titleSlider.getItemView(carouselAdapter.lastIndex)
                ) {
                    CommunicationSeenStore.setSeenUserComm(
                        "search_more_topics_tooltip", true
                    )
                }
            }
        } else {
            tooltipPending = true
        }
    }

    /**
     * "section" uses the model's section id, and "create_board" jumps to the last page and loads
     * with no target. Any other value uses the saved id, falling back to
     * "auth/flipboard/coverstories" when no fresh saved state exists.
     */
    private fun loadInitialSection(model: HomeCarouselActivity.HomeViewModel, savedSectionId: String?) {
        val target = model.targetGroupId
        val pageId: String?
        if (target == "section") {
            pageId = model.targetSectionId
        } else if (target == "create_board") {
            pageId = null
            viewPager.setCurrentItem(carouselAdapter.lastIndex, false)
        } else {
            pageId = savedSectionId ?: "auth/flipboard/coverstories"
        }
        loadSections(pageId)
    }

    /**
     * There are three paths: a sign-in prompt while sign-in is pending, the menu for a
     * CustomBoardInfo, and board creation for everything else.
     */
    private fun onTopicSelected(topic: TopicInfo) {
        if (SignIn.hasPendingSignIn()) {
            // If the user is pre login, we need to present a dialog that
            // blocks the creation of topical sections until the user signs in.
            UsageTracker.trackPromptShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)

            val dialog = ActionDialogBuilder.createFromTitleRes(
                activity, R.string.signup_to_use_boards_title, R.string.signup_to_use_boards_message
            )
            dialog.setPrimaryAction(R.string.sign_in) {
                UsageTracker.trackPromptAccepted(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                // Stored before login starts so clearPendingCallback can repeat this selection;
                // the login callback drops it when login isn't completed.
                pendingCallback = { onTopicSelected(topic) }

                AccountLoginActivity.startForResult(activity, "boards",
                    false, 1337) { result ->
                    if (!result.signUpOrLoginCompleted) {
                        pendingCallback = null
                    }
                }
            }
            dialog.setSecondaryAction(R.string.cancel_button)
            dialog.show()
        } else if (topic is BoardsRecyclerView.CustomBoardInfo) {
            MagazineMenuActions.showGalleNexMenu(activity, true, "home_carousel", topic.remoteid)
        } else {
            val dialog = ConfirmDialog()
            dialog.setMessage(R.string.in_progress)
            dialog.show(activity, "creating_board")
            // Topics go through createBoardFromTopic, whose first result becomes the Section,
            // tagged with rootTopic and announced with a BoardTask. Other topics are wrapped as a
            // local board Section without a request. first() throws NoSuchElementException on
            // empty results, which reaches doOnError.
            val request = if (topic.isTopic) {
                val topicId = topic.remoteid
                FlipboardManager.instance.flapClient.api.createBoardFromTopic(topic.title, topicId,
                    listOf(topicId)).map { Section(it.results.first()) }
                    .doOnNext { section ->
                        section.meta.rootTopic = topic.remoteid
                        User2.eventBus.post(BoardTask(FlipboardManager.instance.user, section.remoteId))
                        MagazineMenuActions.logMagazineEvent("topical_board", 1, navFrom = "home_carousel", section = section.tocSection)
                    }
                    .doOnError {
                        MagazineMenuActions.logMagazineEvent("topical_board", 0, navFrom = "home_carousel")
                    }
            } else Observable.just(Section(topic.remoteid, "board", topic.title, topic.service, null, false))
            // Runs on IO and delivers on main. For each section it logs the exit event, follows
            // the root-topic section if it isn't followed yet, and then adds the section to
            // favorites.
            observeOnMain(subscribeOnIo(request)
                .flatMap { section ->
                    UsageEventFactory.create(UsageEvent.EventAction.exit)
                        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                    val authorMagazine = section.meta.rootTopic?.let { FlipboardManager.instance.user.findSection(it) }
                    if (authorMagazine != null && !authorMagazine.isFollowingAuthor) {
                        FlipboardManager.instance.user.followSection(authorMagazine, true, true, "find_your_passion", null, null, null, null)
                    }
                    FavoritesRepository.addFavorite(section, "board_creation").doOnNext {
                        // Only topics whose customizationType isn't "none" can personalize; a
                        // plain board never gets the customize sheet. pendingNewlyAdded is set
                        // only on success, so the next FavoritesUpdated reload scrolls to it.
                        val respectsPreference = topic.isTopic && topic.customizationType != "none"
                        pendingNewlyAdded = NewlyAddedSection(section.remoteId, respectsPreference)
                        MagazineMenuActions.logSectionEdit(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 1)
                    }.doOnError {
                        MagazineMenuActions.logSectionEdit(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 0)
                    }
                }).doFinally {
                    // The progress dialog is dismissed on both success and error.
                    dialog.dismiss()
                }.doOnError { throwable ->
                    if (throwable is InvalidStateException) {
                        showFavoritesFullAlert(activity, topic.title) { onTopicSelected(topic) }
                    } else {
                        val errorDialog = AlertDialogBuilder()
                        errorDialog.setTitle(R.string.boards_error)
                        errorDialog.setMessage(R.string.boards_error_message)
                        errorDialog.show(activity, "error_creating_board")
                        throwable.printStackTrace()
                    }
                }.subscribe(DefaultObserver())
        }
    }

    /**
     * Having the header in front means favorites mode. For example, a visible flip-open while in
     * favorites mode brings the pager forward; repeating the same state does nothing.
     */
    private fun moveHeaderWrapper(isVisible: Boolean) {
        // Brings the header wrapper or the pager to the front, only when the state changes.
        if (!isVisible && !inFavoritesMode) {
            headerWrapper.bringToFront()
            inFavoritesMode = true
        } else if (isVisible && inFavoritesMode) {
            viewPager.bringToFront()
            inFavoritesMode = false
        }
    }

    private fun onScrollPositionChanged(alpha: Float) {
        // Fade out the edit button while scrolling; hide it past 0.8.
        editHomeView.alpha = 1f - clamp(alpha, 0f, 0.8f)
        editHomeView.visibility = if (alpha >= 0.8f) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Pages are chosen in this order: the explicit id, then staying on the create page, then
     * following the previously shown section to its new index. The adapter's positions change with
     * setSections, hence the earlier capture.
     */
    private fun loadSections(sectionIdToFinishOn: String? = null, finishCallback: (() -> Unit)? = null) {
        val f = FavoritesRepository.loadFavorites()
        observeOnMain(subscribeOnIo(f)).doOnNext { result ->
            val sections = result.favorites
            // Capture the current page before the sections are replaced.
            val wasOnCreate = carouselAdapter.currentPosition == carouselAdapter.lastIndex
            val currentSection = carouselAdapter.getSectionAt(carouselAdapter.currentPosition)
            carouselAdapter.setSections(sections)
            sectionsLoaded = true
            if (sectionIdToFinishOn != null) {
                val pos = carouselAdapter.findPageIndex(sectionIdToFinishOn)
                // Any result other than -2 moves the pager; otherwise the page is left as set by
                // setSections.
                if (pos != -2) {
                    viewPager.setCurrentItem(pos, false)
                }
            } else if (wasOnCreate) {
                viewPager.setCurrentItem(carouselAdapter.lastIndex, false)
            } else if (currentSection != null) {
                val position = carouselAdapter.findPageIndex(currentSection.remoteId, false)
                // The index must fall in 0 until sections.size; with 5 sections, index 5 is
                // rejected and the page is left as is.
                if (position >= 0 && position < sections.size) {
                    viewPager.setCurrentItem(position, false)
                }
            }
            // Runs only on the success path, after the page has been chosen.
            finishCallback?.invoke()
        }.doOnError { throwable ->
            throwable.printStackTrace()
        }.subscribe(DefaultObserver())
    }

    /**
     * Cleared before scrolling so a later reload doesn't repeat it. Once the scroll ends, a
     * personalizable section is set newest-first and gets the customize sheet; otherwise a board
     * section is synced on IO.
     */
    private fun applyPendingNewlyAdded() {
        val pending = pendingNewlyAdded ?: return
        pendingNewlyAdded = null
        viewPager.setCurrentItem(carouselAdapter.lastIndex, false)
        viewPager.smoothScrollToPosition(carouselAdapter.findPageIndex(pending.remoteId), 1500) {
            val section = carouselAdapter.getSectionAt(viewPager.currentItem)
            if (pending.canPersonalize && section != null) {
                section.isNewestFirst = true
                BoardCustomizePresenter.showWithDefaults(activity, section, source = UsageEvent.MethodEventData.cover, viaAction = "find_your_passion")
            } else if (section != null && section.isBoard()) {
                subscribeOnIo(FlipboardManager.instance.flapClient.syncBoard(section))
                    .subscribe(DefaultObserver())
            }
        }
    }

    /**
     * Logs a tap with type "edit_home" before opening the reorder sheet.
     */
    private fun onEditHomeClick(view: View) {
        val edit = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        edit.set(UsageEvent.CommonEventData.type, "edit_home")
        edit.submit()
        FavoritesReorderSheet(activity, UsageEvent.MethodEventData.home_carousel).show()
    }

    /**
     * Process-wide state: lastRestoreTime throttles favorites sync across all instances and is
     * never reset by them.
     */
    companion object {
        /** 15 min: minimum interval between favorites re-syncs. */
        private const val RESTORE_FAVORITES_DELAY_MS = 15 * 60 * 1000L
        private var lastRestoreTime = 0L
    }
}
