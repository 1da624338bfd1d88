/*
 * Runs a bottom sheet where the user picks which sub-topics a board or topic section follows, and
 * saves the picked set when the sheet closes. The static show methods build a presenter, bind the
 * sheet view, and show it with a dismiss listener, so bind always runs before any view field is
 * read. While the sheet is open, currentTopics is the shared working set: the picker's selection
 * listener, the preselected topics from the root topic's groups, and favorites events all write to
 * it. On dismissal the listener compares currentTopics with originalTopics, then updates the
 * existing board or creates a new one. Network calls run on the IO scheduler, and view work is
 * brought back to the main thread.
 */
package flipboard.gui.board

import io.reactivex.disposables.Disposable
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.FlipboardToast
import flipboard.io.FavoritesAndOptOuts
import flipboard.model.BoardRanking
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.Image
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.io.FavoritesRepository
import app.events.DefaultObserver
import extensions.observeOnMain
import extensions.subscribeOnIo
import util.BrowserLauncher
import android.text.Editable
import flipboard.gui.SimpleTextWatcher
import java.util.concurrent.TimeUnit
import flipboard.service.ConfigSettingProvider
import flipboard.service.Section
import flipboard.service.User
import utils.releaseBottomSheet as d
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.OnSheetDismissedListener
import kotlin.jvm.internal.Ref
import app.ads2.AppLog
import qh.R.string as Strings
import qh.R
import io.reactivex.Observable
import io.reactivex.ObservableSource

internal class BoardCustomizePresenter(val activity: FlipboardActivity, private val section: Section) {
    /**
     * Read once at construction, and used both for the sheet titles and as the title of a board
     * created from a topic.
     */
    private val topicTitle: String? = section.title
    /**
     * Set by submitEdits before its no-change check, so one sheet never sends edits twice.
     */
    private var isSaved: Boolean = false
    private var isFollowing: Boolean = false
    /**
     * Holds the favorites-event subscription from bind; the dismiss listener disposes it.
     */
    private var subscription: Disposable? = null
    /**
     * Written by the picker listener, TopicGroupApplier and favorites events; submitEdits diffs it
     * against originalTopics.
     */
    var currentTopics: Set<TopicInfo> = emptySet()
    /**
     * For a board this is the root topic of its table of contents; for a topic it is the section's
     * own id. Picker groups and search results leave this id out.
     */
    private var rootTopicRemoteId: String? = null

    /** The topics the board followed when the sheet opened, to tell what the user changed. */
    private var originalTopics: Set<TopicInfo> = emptySet()
    private var navMethod: UsageEvent.MethodEventData = UsageEvent.MethodEventData.personalize
    private var navFrom: String = ""

    lateinit var contentView: BoardCustomizeContentView

    private lateinit var topicPicker: TopicPickerCloud

    /**
     * Sends what the user changed: for a board, the topics added and removed; for a topic, the
     * chosen sub-topics become a board under it (or update the board already made for it). The
     * change is logged; nothing is sent when nothing changed.
     */
    private fun submitEdits() {
        // Example: original {a, b} and current {b, c} give added [c] and removed [a]. Equal sets
        // return here with no request.
        isSaved = true
        val added = (currentTopics - originalTopics).map { it.remoteid }
        val removed = (originalTopics - currentTopics).map { it.remoteid }
        if (added.isEmpty() && removed.isEmpty()) return
        val api = FlipboardManager.instance.flapClient.client
        val rootTopicId = rootTopicRemoteId
        // The target is the section itself when it is a board. Otherwise it is the first board
        // among the favorites under the root topic, if any.
        val existingBoard = if (section.isBoard()) section else rootTopicId?.let { root ->
            FavoritesRepository.getSectionsForRootTopic(root).firstOrNull { it.isBoard() }
        }
        val request = if (existingBoard != null) {
            // Sends the board's current TOC version along with the delta. That version is
            // overwritten from the response below, so the next update uses the version the server
            // returned.
            api.updateBoardSections(existingBoard.boardId, added, removed, existingBoard.tocSection.version)
        } else {
            // A new board gets every selected topic, not only the added ones.
            api.createBoardFromTopic(topicTitle, rootTopicId, currentTopics.map { it.remoteid })
        }
        request.subscribeOnIo()
            .observeOnMain()
            .doOnNext { response ->
                response.results.firstOrNull()?.let { toc ->
                    val board = existingBoard ?: Section(toc)
                    board.tocSection.subsections = toc.subsections
                    board.tocSection.version = toc.version
                    if (existingBoard == null) {
                        // Only a newly created board is added to favorites, with navFrom as its
                        // source.
                        FavoritesRepository.addFavorite(board, navFrom).subscribe(DefaultObserver())
                    }
                    User.eventBus.post(flipboard.service.TopicSectionState(FlipboardManager.instance.user, board))
                }
                // The last argument is 1 on success here and 0 in doOnError below.
                MagazineMenuActions.logSectionEdit(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
            }
            .doOnError {
                MagazineMenuActions.logSectionEdit(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
                FlipboardToast(activity).showError(activity.getString(Strings.generic_error))
            }
            .subscribe(DefaultObserver())
    }

    /** Offers the topics and magazines among [sections] as a "suggested" group of the picker. */
    private fun showSuggestionsFor(sections: List<Section>) {
        // Suggestions are not pre-selected. Sections that are neither topics nor magazines are
        // dropped, and if nothing is left the picker is not touched.
        val topics = sections.filter { it.isTopic() }.map { TopicInfo(it.remoteId, it.title, false).apply { feedType = TopicInfo.FEED_TYPE_TOPIC } }
        val magazines = sections.filter { it.isMagazine() }.map { TopicInfo(it.remoteId, it.title, false).apply { feedType = TopicInfo.FEED_TYPE_MAGAZINE } }
        if (topics.isEmpty() && magazines.isEmpty()) return
        // Posting defers the picker change to the view's main-thread queue, after the work
        // currently running there.
        contentView.post {
            topicPicker.setTopicPickerGroup(
                TopicMagazineGroup(
                    activity.getString(Strings.suggested_title),
                    activity.getString(Strings.suggested_subtitle),
                    false, false, topics.toMutableList(), magazines.toMutableList()
                )
            )
        }
    }

    /**
     * Builds the sheet: the picker with the board's current topics selected, the topic groups of
     * its root topic, a search box for more topics, and the followed-items updates.
     */
    private fun bind(navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // Stored for submitEdits, which logs the edit with the same method and source.
        this.navMethod = navMethod
        this.navFrom = navFrom
        // Assigns the lateinit contentView that show, startPersonalize and the callbacks use, so
        // no other member may run before bind.
        contentView = BoardCustomizeContentView.inflate(activity)
        contentView.titleView.text = activity.getString(Strings.topic_about_title, topicTitle)
        topicPicker = contentView.topicPicker
        val width = BrowserLauncher.screenWidth()
        topicPicker.setupTopicPicker(
            width, width, R.layout.board_customize_topic_row, R.layout.board_customize_topic_tag,
            Strings.following_title, null, false
        )
        rootTopicRemoteId = if (section.isBoard()) section.tocSection.rootTopic?.remoteid else section.remoteId
        originalTopics = if (section.isBoard()) {
            // A subsection with no remoteid gets an empty id. These entries are built as selected
            // (true), like the followed topics they stand for.
            section.tocSection.subsections.map { TopicInfo(it.remoteid ?: "", it.title, true).apply { feedType = it.feedType } }.toSet()
        } else {
            // For a topic, the starting selection comes from an existing board under the same root
            // topic. With no such board it starts empty.
            rootTopicRemoteId?.let { root ->
                FavoritesRepository.getSectionsForRootTopic(root).firstOrNull { it.isBoard() }
                    ?.tocSection?.subsections?.map { TopicInfo(it.remoteid ?: "", it.title, true).apply { feedType = it.feedType } }
            }?.toSet() ?: emptySet()
        }
        currentTopics = originalTopics
        // Counts as followed if the user follows the section or its board already has topics.
        // After that, only the picker listener and its current selection decide.
        isFollowing = FlipboardManager.instance.user.isFollowing(section) || currentTopics.isNotEmpty()
        topicPicker.setFollowedTopics(currentTopics.toList())
        // The picker's map replaces the whole set. Clearing every topic makes isFollowing false,
        // which the dismiss callback then reports.
        topicPicker.onSelectedTopicsChangedListener = TopicPickerCloud.OnSelectedTopicsChangedListener { newTopics, _, _ ->
            currentTopics = newTopics.values.toSet()
            isFollowing = currentTopics.isNotEmpty()
        }

        // The groups of sub-topics the root topic offers.
        val singleGroup = Ref.BooleanRef()
        // With no root topic id there is nothing to fetch, and the sheet shows no topic groups.
        rootTopicRemoteId?.let { root ->
            FlipboardManager.instance.flapClient.client.customizeBoard(root)
                .subscribeOnIo()
                .flatMap { CustomizeBoardGroupsMapper(singleGroup).invoke(it) }
                .observeOnMain()
                .doOnNext { TopicGroupApplier(this, singleGroup).invoke(it) }
                .doOnError { ErrorLogCallback().invoke(it) }
                .subscribe(DefaultObserver())
        }

        // Searching for more topics to add.
        contentView.searchInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val query = s.toString().trim()
                // A blank or whitespace-only query clears the picker's topics and sends no
                // request.
                if (query.isEmpty()) {
                    topicPicker.clearTopics()
                    return
                }
                // One request is sent for each text change. A failure, including a failure inside
                // the mapping, becomes an empty stream, so the picker just keeps its last results.
                // There is no observeOnMain here, so SearchResultsCallback posts to the view
                // itself.
                FlipboardManager.instance.flapClient.client.searchSectionCategories(query, null, SEARCH_RESULT_COUNT)
                    .subscribeOnIo()
                    .map { it.stream ?: emptyList() }
                    .map { SearchCategoryToTopicsMapper(this@BoardCustomizePresenter).invoke(it) }
                    .onErrorResumeNext { error: Throwable -> EmptyTopicsOnError().invoke(error) }
                    .doOnNext { SearchResultsCallback(this@BoardCustomizePresenter).invoke(it) }
                    .subscribe(DefaultObserver())
            }
        })

        // Sections followed elsewhere while the sheet is open show up as followed here too.
        var knownFavorites = FavoritesRepository.favorites().map { it.remoteid }.toSet()
        // Example: known {a} and an event with favorites {a, t} gives newSections [t]. If t is a
        // topic it is added as followed. Known ids are then replaced by the event's ids, so a
        // favorite that was removed and added again counts as new.
        subscription = FavoritesRepository.events.events()
            .observeOnMain()
            .subscribe { event ->
                if (event is FavoritesRepository.FavoritesEvent.FavoritesUpdated) {
                    val favorites = event.favorites.favorites
                    val newSections = favorites.filter { it.remoteId !in knownFavorites }
                    knownFavorites = favorites.map { it.remoteId }.toSet()
                    val previous = currentTopics.toList()
                    val followed = (currentTopics + newSections.filter { it.isTopic() }
                        .map { TopicInfo(it.remoteId, it.title, true).apply { feedType = TopicInfo.FEED_TYPE_TOPIC } }).toList()
                    currentTopics = followed.toSet()
                    // false means the picker gets the before and after lists to update from,
                    // rather than a full reset.
                    applyFollowedItemsUpdate(false, followed, previous, newSections)
                }
            }
    }

    companion object {
        /**
         * Passed to searchSectionCategories as its result count.
         */
        private const val SEARCH_RESULT_COUNT = 10

        /**
         * Opens the customize sheet of [section] (a board, topic or cover stories) over [activity];
         * [onDismissed] is told, when the sheet closes, whether the user now follows it.
         */
        @JvmStatic
        fun show(
            activity: FlipboardActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            onDismissed: ((Boolean) -> Unit)? = null
        ) {
            // The presenter has to be bound before contentView is passed to the sheet.
            val presenter = BoardCustomizePresenter(activity, section)
            presenter.bind(navMethod, navFrom)
            val layout = activity.bottomSheetLayout
            layout.showWithSheetView(
                presenter.contentView,
                null,
                BoardSheetDismissListener(onDismissed ?: {}, presenter, layout)
            )
            // Logged with the topics that were followed when the sheet opened.
            logEditTap(section, navFrom, presenter.currentTopics.toList())
        }

        /**
         * Offers the user, who just followed the topic [section], to personalize it: the customize
         * sheet opens headed by [titleRes] and [messageRes]; [onDismissed] is told, when it closes,
         * whether the user follows the topic.
         */
        @JvmStatic
        fun startPersonalize(
            activity: FlipboardActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            titleRes: Int,
            messageRes: Int,
            onDismissed: (Boolean) -> Unit
        ) {
            val presenter = BoardCustomizePresenter(activity, section)
            presenter.bind(navMethod, navFrom)
            // Replaces the title bind set with the two given strings on separate lines.
            presenter.contentView.titleView.text = activity.getString(titleRes) + "\n" + activity.getString(messageRes)
            val layout = activity.bottomSheetLayout
            layout.showWithSheetView(
                presenter.contentView,
                null,
                BoardSheetDismissListener(onDismissed, presenter, layout)
            )
            logEditTap(section, navFrom, presenter.currentTopics.toList())
        }

        /** [show] from the places that open the sheet from a cover or a menu. */
        @JvmStatic
        fun showWithDefaults(
            activity: FlipboardActivity,
            section: Section,
            source: UsageEvent.MethodEventData,
            viaAction: String,
            onDismissed: ((Boolean) -> Unit)? = null
        ) = show(activity, section, source, viaAction, onDismissed)
    }

    // Body of the coroutine launched on the main thread when the followed items in For You change.
    private fun applyFollowedItemsUpdate(replaceAll: Boolean, followedTopics: List<TopicInfo>, previousTopics: List<TopicInfo>, newSections: List<Section>) {
        // With replaceAll the picker's followed topics are reset; otherwise it gets previous and
        // new lists to update from. Suggestions appear only when new sections arrived.
        if (replaceAll) {
            topicPicker.setFollowedTopics(followedTopics)
        } else {
            topicPicker.updateFollowedTopics(previousTopics, followedTopics)
        }
        if (newSections.isNotEmpty()) {
            showSuggestionsFor(newSections)
        }
    }

    class BoardSheetDismissListener(private val onDismissed: (Boolean) -> Unit, private val presenter: BoardCustomizePresenter, private val layout: BottomSheetLayout) : OnSheetDismissedListener {

        /**
         * In order: report the follow state, call d with the layout, stop the favorites updates,
         * save the edits unless already saved, and unregister so a later dismissal of the same
         * layout does not repeat this.
         */
        override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
            onDismissed(presenter.isFollowing)
            d(layout)
            presenter.subscription?.dispose()
            if (!presenter.isSaved) {
                presenter.submitEdits()
            }
            bottomSheetLayout.removeOnSheetDismissedListener(this)
        }
    }

    class CheckedStateListAdapter(private val listView: ListView, private val checkedStates: Map<String, Boolean>, private val keys: Array<String>, context: FlipboardActivity, objects: Array<String>) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, objects) {

        /**
         * Sets the row's check state from the map by the key at the same index, before the base
         * adapter builds the row. A missing key means unchecked, and keys must be at least as long
         * as objects or the lookup throws.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            listView.setItemChecked(position, checkedStates[keys[position]] ?: false)
            return super.getView(position, convertView, parent)
        }
    }

    private class EmptyTopicsOnError : Function1<Throwable, ObservableSource<out List<TopicInfo>>> {
        override fun invoke(error: Throwable): ObservableSource<out List<TopicInfo>> {
            return Observable.empty()
        }
    }

    private class SearchCategoryToTopicsMapper(val boardCustomizePresenter: BoardCustomizePresenter) : Function1<List<SearchResultCategory>, List<TopicInfo>> {
        override fun invoke(searchResultCategories: List<SearchResultCategory>): List<TopicInfo> {
            var currentTopics = mutableListOf<TopicInfo>()

            for (cat in searchResultCategories) {
                var topicDisplayCount: Int
                // Topic categories are capped by the topic display count from config, and every
                // other category by the magazine count.
                if (cat.category == SearchResultItem.FEED_TYPE_TOPIC) {
                    topicDisplayCount = ConfigSettingProvider.getSetting().forYouSearchTopicDisplayCount
                } else {
                    topicDisplayCount = ConfigSettingProvider.getSetting().forYouSearchMagazineDisplayCount
                }
                // Example: a cap of 3 and five items, one of them the root topic, keep the first
                // three of the other four.
                for (item in cat.searchResultItems.filter {it.remoteid != boardCustomizePresenter.rootTopicRemoteId}.take(topicDisplayCount)) {
                    var ti = TopicInfo()
                    ti.feedType = item.feedType
                    // The cast throws if an item has no remoteid, and the search pipeline's
                    // onErrorResumeNext then turns the whole search into no results.
                    ti.remoteid = item.remoteid as String
                    ti.title = item.title
                    ti.author = item.magazineAuthor
                    ti.tileImage = Image(null, item.imageURL)
                    currentTopics.add(ti)
                }
            }
            return currentTopics
        }

    }

    private class SearchResultsCallback(val boardCustomizePresenter: BoardCustomizePresenter) : Function1<List<TopicInfo>, Unit> {
        override fun invoke(topics: List<TopicInfo>) {
            boardCustomizePresenter.contentView.post({
                // The footer text is shown only for the cover stories section; the no-results text
                // is passed every time.
                boardCustomizePresenter.topicPicker.showSearchResults(topics, boardCustomizePresenter.activity.getString(Strings.search_no_results),
                        if (boardCustomizePresenter.section.isCoverStoriesSection) boardCustomizePresenter.activity.getString(Strings.search_results_footer) else null
                )
            })
        }

    }

    private class ErrorLogCallback : Function1<Throwable, Unit> {
        override fun invoke(e: Throwable) {
            // Used for customizeBoard failures: they are only logged, and the sheet stays without
            // those groups.
            AppLog.main.logException(e)
        }
    }

    private class ErrorToastCallback(val boardCustomizePresenter: BoardCustomizePresenter) : Function1<Throwable, Unit> {
        override fun invoke(e: Throwable) {
            FlipboardToast(boardCustomizePresenter.activity).showError(boardCustomizePresenter.activity.getString(Strings.generic_error))
        }
    }

    private class IgnoreBooleanCallback : Function1<Boolean, Unit> {
        override fun invoke(boolean: Boolean) {
        }

    }

    private class SearchResponseToTopicsMapper(val boardCustomizePresenter: BoardCustomizePresenter) : Function1<SectionSearchResponse, List<TopicInfo>> {
        override fun invoke(r: SectionSearchResponse): List<TopicInfo> {
            return r.searchResultItems
                    .filter { it.remoteid != boardCustomizePresenter.rootTopicRemoteId }
                    .map {
                        TopicInfo().apply {
                            this.feedType = "topic"
                            this.remoteid = it.remoteid as String
                            this.title = it.title
                        }
                    }
        }

    }

    private class TopicRemoteIdFormatter : Function1<TopicInfo, CharSequence> {
        override fun invoke(it: TopicInfo): CharSequence {
            return it.remoteid
        }

    }

    private class EmptyTopicsFallback : Function1<Throwable, ObservableSource<out List<TopicInfo>>> {
        override fun invoke(e: Throwable): ObservableSource<out List<TopicInfo>> {
            return Observable.empty()
        }

    }

    // Keeps the view positioned just above the sheet while the sheet moves.
    class SheetTranslationCallback(private val translatedView: View) : BaseViewTransformer() {

        override fun transformView(translatedY: Float, dx: Float, dy: Float, bottomSheetLayout: BottomSheetLayout, targetFragment: View) {
            // Puts the view's bottom edge at the sheet's top. Example: translatedY 800 and height
            // 100 give y = 700.
            translatedView.y = translatedY - translatedView.height
        }
    }

    private class TopicGroupApplier(private val presenter: BoardCustomizePresenter, private val singleGroup: Ref.BooleanRef) : Function1<TopicGroup, Unit> {
        override fun invoke(group: TopicGroup) {
            // When the response has only one group, its own title is ignored and the topic's
            // about-title is used. A group with no title falls back to the same text.
            val title = if (singleGroup.element) presenter.contentView.context.getString(Strings.topic_about_title, presenter.topicTitle) else group.title ?: presenter.contentView.context.getString(Strings.topic_about_title, presenter.topicTitle)
            with(presenter.topicPicker) {
                // The root topic is left out of each group, and the group adds no magazines.
                setTopicPickerGroup(TopicMagazineGroup(title, null, false, false, group.subsections.filterNot { it.remoteid == presenter.rootTopicRemoteId }.toMutableList(), mutableListOf()))
                // For newest-first sections, subsections marked preselect start out selected. They
                // are added to currentTopics, so they are saved on dismiss even if the user never
                // touches them.
                if (presenter.section.isNewestFirst) {
                    val preselected = group.subsections.filter { it.preselect }
                    preselected.forEach { it.isSelected = true }
                    presenter.currentTopics = presenter.currentTopics + preselected
                    notifyTopicsChanged()
                }
            }
        }
    }


    private class CustomizeBoardGroupsMapper(private val singleGroup: Ref.BooleanRef) : Function1<CustomizeBoardResponse, ObservableSource<out TopicGroup>> {
        override fun invoke(r: CustomizeBoardResponse): ObservableSource<out TopicGroup> {
            // Set before any group is emitted, so TopicGroupApplier sees the final value for the
            // first group. Groups are then emitted one by one, in response order.
            singleGroup.element = r.groups.size == 1
            return Observable.fromIterable(r.groups)
        }

    }

    private class CommentaryFollowersCallback(val topics: List<FeedSection>, val magazines: List<FeedSection>, val boardCustomizePresenter: BoardCustomizePresenter) : Function1<CommentaryResult<FeedItem>, Unit> {
        override fun invoke(result: CommentaryResult<FeedItem>) {
            val topicList = topics.map { TopicInfo(it) }
            val magazineList = magazines.map { TopicInfo(it) }
            result.items.forEach { profile ->
                (profile.profileMetrics?.firstOrNull { it.type == "follower" }?.value
                        ?: "").let { metricString -> magazineList.find { it.socialId == profile.id }?.followersFormatted = metricString }
            }
            boardCustomizePresenter.contentView.post {
                boardCustomizePresenter.topicPicker.setTopicPickerGroup(TopicMagazineGroup(
                        boardCustomizePresenter.activity.getString(Strings.suggested_title),
                        boardCustomizePresenter.activity.getString(Strings.suggested_subtitle),
                        false, false, topicList.toMutableList(), magazineList.toMutableList()))
            }
        }
    }

    class BoardRankingSelectionListener(private var selectedRanking: Ref.ObjectRef<BoardRanking>, private var rankings: Array<BoardRanking>) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
            // Stores the ranking at the picked index in the shared reference; position i must
            // index rankings.
            selectedRanking.element = rankings[i]
        }
        /**
         * Leaves the last stored ranking in place.
         */
        override fun onNothingSelected(adapterView: AdapterView<*>?) {
        }
    }

    private class ConstantResultMapper(private val result: Observable<Unit>) : Function1<FavoritesAndOptOuts, ObservableSource<out Unit>> {
        override fun invoke(it: FavoritesAndOptOuts): ObservableSource<out Unit> {
            return result
        }
    }

    private class NotSyncStartedPredicate : Function1<User.SyncState, Boolean> {
        override fun invoke(state: User.SyncState): Boolean {
            return state !== User.SyncState.SYNC_STARTED
        }
    }

    private class TopicHashtagFormatter : Function1<TopicInfo, CharSequence> {
        override fun invoke(t: TopicInfo): CharSequence {
            return "#" + t.title
        }
    }

}
