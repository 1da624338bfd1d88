package flipboard.gui.board

import ak.c_2
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.flipboard.bottomsheet.BottomSheetLayout
import do_.e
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
import flipboard.service.ConfigSettingProvider
import flipboard.service.Section
import flipboard.service.User
import gj.d
import i6.a_2
import i6.b_2
import kotlin.jvm.internal.Ref
import app.ads2.AppLog
import qh.Strings
import zj.m_2
import zj.p_2

internal class BoardCustomizePresenter(val activity: FlipboardActivity, private val section: Section) {
    private val topicTitle: String? = ""
    private var isSaved: Boolean = false
    private var isFollowing: Boolean = false
    private var subscription: c_2? = null
    var currentTopics: Set<TopicInfo> = emptySet()
    private var rootTopicRemoteId: String? = null

    lateinit var contentView: BoardCustomizeContentView

    private lateinit var topicPicker: TopicPickerCloud

    private fun submitEdits() {
    }

    private fun showSuggestionsFor(sections: List<Section>) {
    }

    // Body of the coroutine launched on the main thread when the followed items in For You change.
    private fun applyFollowedItemsUpdate(replaceAll: Boolean, followedTopics: List<TopicInfo>, previousTopics: List<TopicInfo>, newSections: List<Section>) {
        // replaceAll swaps the whole followed list; otherwise only the change from previousTopics
        // to followedTopics is applied.
        if (replaceAll) {
            topicPicker.setFollowedTopics(followedTopics)
        } else {
            topicPicker.updateFollowedTopics(previousTopics, followedTopics)
        }
        if (newSections.isNotEmpty()) {
            showSuggestionsFor(newSections)
        }
    }

    class BoardSheetDismissListener(private val onDismissed: (Boolean) -> Unit, private val presenter: BoardCustomizePresenter, private val layout: BottomSheetLayout) : b_2 {

        override fun a(bottomSheetLayout: BottomSheetLayout) {
            // The follow state is reported first, before the subscription is disposed.
            onDismissed(presenter.isFollowing)
            d(layout)
            presenter.subscription?.dispose()
            // Edits are sent on dismiss only when not already saved, so a save is not repeated.
            if (!presenter.isSaved) {
                presenter.submitEdits()
            }
            bottomSheetLayout.D(this)
        }
    }

    class CheckedStateListAdapter(private val listView: ListView, private val checkedStates: Map<String, Boolean>, private val keys: Array<String>, context: FlipboardActivity, objects: Array<String>) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, objects) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The checked state is set before the row is built, so the row reflects it; a key
            // absent from the map counts as unchecked. keys must line up with objects by position.
            listView.setItemChecked(position, checkedStates[keys[position]] ?: false)
            return super.getView(position, convertView, parent)
        }
    }

    private class EmptyTopicsOnError : Function1<Throwable, p_2<out List<TopicInfo>>> {
        /**
         * The error itself is discarded; every throwable maps to the same m_2.J() result.
         */
        override fun invoke(error: Throwable): p_2<out List<TopicInfo>> {
            return m_2.J()
        }
    }

    private class SearchCategoryToTopicsMapper(val boardCustomizePresenter: BoardCustomizePresenter) : Function1<List<SearchResultCategory>, List<TopicInfo>> {
        override fun invoke(searchResultCategories: List<SearchResultCategory>): List<TopicInfo> {
            var currentTopics = mutableListOf<TopicInfo>()

            for (cat in searchResultCategories) {
                var topicDisplayCount: Int
                if (cat.category == SearchResultItem.FEED_TYPE_TOPIC) {
                    topicDisplayCount = ConfigSettingProvider.getSetting().getForYouSearchTopicDisplayCount()
                } else {
                    topicDisplayCount = ConfigSettingProvider.getSetting().getForYouSearchMagazineDisplayCount()
                }
                // The root topic is removed before take, so the count still fills with other
                // items: with a count of 3 and the root first of five, items two to four are
                // shown.
                for (item in cat.searchResultItems.filter {it.remoteid != boardCustomizePresenter.rootTopicRemoteId}.take(topicDisplayCount)) {
                    var ti = TopicInfo()
                    ti.feedType = item.feedType
                    // A null remoteid makes this cast throw, ending the whole mapping.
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
            // Posting to the view runs the picker update on the UI thread whatever thread
            // delivered the results.
            boardCustomizePresenter.contentView.post({
                // The footer is shown only for cover-stories sections; otherwise null is passed.
                boardCustomizePresenter.topicPicker.showSearchResults(topics, boardCustomizePresenter.activity.getString(Strings.search_no_results),
                        if (boardCustomizePresenter.section.isCoverStories()) boardCustomizePresenter.activity.getString(Strings.search_results_footer) else null
                )
            })
        }

    }

    private class ErrorLogCallback : Function1<Throwable, Unit> {
        override fun invoke(e: Throwable) {
            AppLog.getInternal().errorException(e)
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
                            // Every item here gets feedType "topic", whatever its own type, unlike
                            // the category mapper.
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

    private class EmptyTopicsFallback : Function1<Throwable, p_2<out List<TopicInfo>>> {
        override fun invoke(e: Throwable): p_2<out List<TopicInfo>> {
            return m_2.J()
        }

    }

    // Keeps the view positioned just above the sheet while the sheet moves.
    class SheetTranslationCallback(private val translatedView: View) : a_2() {

        override fun b(translatedY: Float, dx: Float, dy: Float, bottomSheetLayout: BottomSheetLayout, targetFragment: View?) {
            // Puts the view's bottom edge on the sheet's top: translatedY 800 with height 120
            // gives y 680.
            translatedView.y = translatedY - translatedView.height
        }
    }

    private class TopicGroupApplier(private val presenter: BoardCustomizePresenter, private val singleGroup: Ref.BooleanRef) : Function1<TopicGroup, Unit> {
        override fun invoke(group: TopicGroup) {
            // With exactly one group the title always uses topic_about_title with topicTitle,
            // ignoring the group's own title; with several groups the group title wins and falls
            // back to the same string when null.
            val title = if (singleGroup.element) presenter.contentView.context.getString(Strings.topic_about_title, presenter.topicTitle) else group.title ?: presenter.contentView.context.getString(Strings.topic_about_title, presenter.topicTitle)
            with(presenter.topicPicker) {
                // The root topic is left out so it is never offered as a choice under itself.
                setTopicPickerGroup(TopicMagazineGroup(title, null, false, false, group.subsections.filterNot { it.remoteid == presenter.rootTopicRemoteId }.toList(), null))
                // Preselected subsections are marked and added only for newest-first sections;
                // currentTopics is a Set, so adding one already present keeps a single entry.
                if (presenter.section.isNewestFirst()) {
                    val preselected = group.subsections.filter { it.preselect }
                    preselected.forEach { it.isSelected = true }
                    presenter.currentTopics = presenter.currentTopics + preselected
                    notifyTopicsChanged()
                }
            }
        }
    }


    private class CustomizeBoardGroupsMapper(private val singleGroup: Ref.BooleanRef) : Function1<CustomizeBoardResponse, p_2<out TopicGroup>> {
        override fun invoke(r: CustomizeBoardResponse): p_2<out TopicGroup> {
            // The flag is written here, before any group is handed on, so that TopicGroupApplier
            // reads the right value for every group of this response.
            singleGroup.element = r.groups.size == 1
            return m_2.X(r.groups)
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
                        false, false, topicList.toList(), magazineList.toList()))
            }
        }
    }

    class BoardRankingSelectionListener(private var selectedRanking: Ref.ObjectRef<BoardRanking>, private var rankings: Array<BoardRanking>) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
            // rankings must be in the same order as the adapter's items, since the position
            // indexes it directly.
            selectedRanking.element = rankings[i]
        }
        override fun onNothingSelected(adapterView: AdapterView<*>?) {
        }
    }

    private class ConstantResultMapper(private val result: m_2<Unit>) : Function1<FavoritesAndOptOuts, p_2<out Unit>> {
        /**
         * The incoming value is ignored; every emission maps to the same result.
         */
        override fun invoke(it: FavoritesAndOptOuts): p_2<out Unit> {
            return result
        }
    }

    private class NotSyncStartedPredicate : Function1<User.SyncState, Boolean> {
        override fun invoke(state: User.SyncState): Boolean {
            // Every state passes except SYNC_STARTED; identity comparison is enough for an enum
            // constant.
            return state !== User.SyncState.SYNC_STARTED
        }
    }

    private class TopicHashtagFormatter : Function1<TopicInfo, CharSequence> {
        override fun invoke(t: TopicInfo): CharSequence {
            return ("#" + t.title).e()
        }
    }

}
