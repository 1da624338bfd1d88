/*
 * Builds and runs a board-creation sheet that lists recommended and editorial topics the user does
 * not already follow, plus a final custom-board entry, and lets the user search for more topics.
 * The constructor does all the wiring: it starts an async load, subscribes to search-text changes,
 * favorites updates and event buses, and registers a back-press handler while the view is
 * attached. Search results and the built list both go through setBoards, and listIsCurrent records
 * which one is showing so that back press can clear a search. The host passes the sheet's slide
 * offset to applySlideOffset, which fades and shows the mask, search field, bottom line and search
 * icon.
 */
package flipboard.gui.board

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import core.R
import app.experiments.ExperimentOverrides
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.lazyColorFromView
import flipboard.gui.lazyStringFromView
import flipboard.io.FavoritesRepository
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.RecommendedBoardsChanged
import flipboard.service.User2
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.TimeUnit
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.Observable
import app.events.DefaultObserver
import util.BrowserLauncher
import toolbox.colorFrom
import util.hideKeyboard
import toolbox.lerp
import extensions.mainThread
import toolbox.showKeyboard
import app.ads2.ActivityHelper
import util.HintFitter
import util.bindTo

/**
 * Taps on any entry other than the custom-board entry go to the callback c. When
 * isTopicLocaleMatch() is false, the custom entry goes to c as well.
 */
internal class BoardCreatorPresenter(private val activity: FlipboardActivity, c: ((TopicInfo?) -> Unit)?) {
    /**
     * Inflated with a null parent, so the caller has to add contentView to a hierarchy. Attaching
     * it registers the back handler and the event subscriptions.
     */
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val maskView: View = contentView.findViewById(R.id.board_creator_mask)
    private val searchIcon: FLChameleonImageView =
        contentView.findViewById(R.id.board_creator_search_icon)
    private val searchInput: FLSearchEditText = contentView.findViewById(R.id.board_creator_input)
    private val bottomLine: View = contentView.findViewById(R.id.board_creator_bottom_line)
    private val boardsList: BoardsRecyclerView = contentView.findViewById(R.id.board_creator_boards_list)
    private val loadingIndicator: View = contentView.findViewById(R.id.board_creator_loading_indicator)
    private val loadingFailedStub: ViewStub = contentView.findViewById(R.id.board_creator_loading_failed_viewstub)

    private val guestBoardTitle by lazyStringFromView(contentView, R.string.board_creator_make_custom_board)
    private val editorialHeader by lazyStringFromView(contentView, R.string.board_creator_editorial_topics_header)
    private val searchHeader by lazyStringFromView(contentView, R.string.board_creator_search_topics_header)
    private val createBoardTitle by lazyStringFromView(contentView, R.string.board_creator_create_new_board_title)
    private val recommendedHeader by lazyStringFromView(contentView, R.string.board_creator_recommended_topics_header)
    private val defaultIconColor by lazyColorFromView(contentView, R.color.gray_dark)
    private val headerColor = colorFrom(activity, R.attr.gray_dark)
    private var errorView: LoadingFailedViewHolder? = null
    /**
     * Thresholds are fractions of the slide offset from 0 to 1. For example, at offset 0.1 the
     * mask alpha is (0.2 - 0.1) / 0.2 = 0.5.
     */
    private val maskThreshold = 0.2f
    private val searchIconStart = 0.9f
    private val bottomLineStart = 0.75f
    /**
     * Set by the text watcher and read by the search icon's click handler, which either clears the
     * text or focuses the field.
     */
    private var hasQuery = false
    /**
     * Holds the previously applied offset. applySlideOffset reads it before storing the new value.
     */
    private var slideOffset = 0f
    /**
     * Last list built by buildBoards. setBoards compares against it by reference, not by content.
     */
    private var currentBoards: List<TopicInfo> = emptyList()
    private val noResultsBoards: List<BoardsRecyclerView.CustomBoardInfo> by lazy {
        listOf(BoardsRecyclerView.CustomBoardInfo(activity.getString(R.string.no_results), R.attr.red))
    }
    private var listIsCurrent = true //list is showing recommended/editorial/etc, not search results
    private var recommended: RecommendedBoards? = null
    /**
     * Read once at construction. When true, search is disabled, the search icon is removed and
     * recommended results are left out of the list.
     */
    private val loggedOut = !FlipboardManager.instance.isTopicLocaleMatch()
    /**
     * textScale is the fitted hint size divided by the original size, and textOffset is edgeMargin
     * * (1 - textScale). For example, 40px shrunk to 30px gives a scale of 0.75, and with a 16px
     * margin the offset is 4px.
     */
    val textScale: Float
    val textOffset: Float

    init {
        loadBoards()

        boardsList.setOnBoardClick { topic ->
            //tapping the custom board entry focuses the search input
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Focusing the field opens search only when the locale matches, because otherwise the
            // field is disabled.
            if (topic is BoardsRecyclerView.CustomBoardInfo && FlipboardManager.instance.isTopicLocaleMatch()) {
                searchInput.requestFocus()
                imm.showSoftInput(searchInput, 0)
            } else {
                //close keyboard for other tap targets
                imm.hideSoftInputFromWindow(contentView.windowToken, 0)
                c?.invoke(topic)
            }
        }
        // scrollState keeps the previous state so the keyboard is hidden once per gesture, on the
        // change out of IDLE, and not on every later state change.
        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var scrollState = RecyclerView.SCROLL_STATE_IDLE
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    hideKeyboard(boardsList)
                }
                scrollState = newState
            }
        })

        searchInput.isEnabled = loggedOut.not()
        searchInput.setHintTextColor(colorFrom(activity, if (loggedOut) R.attr.gray_light else R.attr.gray_mid))
        // The experiment override comes before the loggedOut hint. Upper-casing the hint matches
        // the AllCaps filter applied to typed text.
        val hint = activity.getString(
            when {
                ExperimentOverrides.isSearchMoreTopicsAltEnabled() -> R.string.search_more_topics_alt
                loggedOut -> R.string.guest_board_creator_search_hint
                else -> R.string.board_creator_search_hint
            }
        ).uppercase()
        searchInput.hint = hint
        searchInput.filters = arrayOf(InputFilter.AllCaps())

        // The 250 ms debounce and switchMap mean only the latest settled query runs, and a newer
        // one drops an in-flight search. onErrorResumeNext turns a failed search into an empty
        // stream, so the subscription stays alive for later queries.
        searchInput.textChanges()
            .debounce(250L, TimeUnit.MILLISECONDS)
            .mainThread()
            .switchMap { query ->
                val queryStr = query.trim().toString()
                if (queryStr.isNotEmpty()) {
                    // Results are fetched first, then favorites are loaded to filter them.
                    FlipboardManager.instance.flapClient.fetchSearchResults(queryStr, "vertical")
                        .flatMap { searchResultCategories ->
                            FavoritesRepository.loadFavorites()
                                .map { favorites ->
                                    val searchResultBoards = mutableListOf<TopicInfo>()
                                    // Titles of favorite sections and user sections, used to drop
                                    // results the user already has.
                                    val boardNames = mutableListOf<String>()
                                    (favorites.favoriteSections + FlipboardManager.instance.user.sections).forEach {
                                        it.displayTitle?.let { boardNames.add(it) }
                                    }
                                    // Only the first result category is used, and only its
                                    // topic-type items.
                                    searchResultCategories.firstOrNull()?.searchResultItems?.filter { it.title !in boardNames && it.feedType == SearchResultItem.FEED_TYPE_TOPIC }?.let { results ->
                                        var addedHeader = false
                                        for (result in results) {
                                            // A single header goes before the first title that
                                            // does not contain the query, and every item after it
                                            // is built with addedHeader true. For example, the
                                            // query "ART" with results ART, ART HISTORY and
                                            // PAINTING puts the header before PAINTING. A null
                                            // title gives null rather than false here, so it never
                                            // triggers the header.
                                            if (!addedHeader && result.title?.contains(queryStr, ignoreCase = true) == false) {
                                                addedHeader = true
                                                searchResultBoards.add(BoardsRecyclerView.HeaderInfo(searchHeader, alwaysAddFavorite = true))
                                            }
                                            searchResultBoards.add(BoardsRecyclerView.SearchResultTopicInfo(addedHeader).apply {
                                                feedType = "topic"
                                                remoteid = result.remoteid as String
                                                title = result.title
                                                customizationType = result.customizationType
                                            })
                                        }
                                    }
                                    // An empty list here makes setBoards show the no-results
                                    // entry.
                                    searchResultBoards
                                }
                                .mainThread()
                                .doOnNext { setBoards(it) }
                        }
                        .onErrorResumeNext(Observable.empty())
                } else {
                    // An empty query restores the built list synchronously. Passing the same
                    // reference makes listIsCurrent true again.
                    setBoards(currentBoards)
                    Observable.empty<MutableList<TopicInfo>>()
                }
            }
            .subscribe(DefaultObserver())

        searchInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // Switches the icon between search and clear, matching what a tap on it will do.
                if (s == null || s.isEmpty()) {
                    hasQuery = false
                    searchIcon.setImageResource(R.drawable.icon_search)
                    searchIcon.setDefaultColor(defaultIconColor)
                } else {
                    hasQuery = true
                    searchIcon.setImageResource(R.drawable.text_clear)
                    searchIcon.setDefaultColor(headerColor)
                }
            }
        })

        val res = activity.resources
        val edgeMargin = res.getDimensionPixelSize(R.dimen.board_creator_edge_margin)
        // The hint must fit the screen width minus the edge margin, and also minus the icon margin
        // when the icon is shown.
        val searchAreaWidth = BrowserLauncher.screenWidth() - edgeMargin
        val searchWidth = if (loggedOut) searchAreaWidth else searchAreaWidth - res.getDimensionPixelSize(R.dimen.board_creator_search_icon_margin)
        if (loggedOut) {
            searchIcon.visibility = View.GONE
        } else {
            searchIcon.setOnClickListener {
                if (hasQuery) {
                    searchInput.setText(null)
                } else {
                    searchInput.requestFocus()
                    showKeyboard(searchInput)
                }
            }
        }
        // The text size is read before and after HintFitter shrinks it to fit the hint, which
        // gives the scale ratio.
        val fullSize = searchInput.textSize
        HintFitter.fit(searchInput, searchInput.hint.toString(), searchWidth, res.getDimensionPixelSize(R.dimen.board_creator_hint_min), BrowserLauncher.displayMetrics.density)
        val smallSize = searchInput.textSize
        textScale = smallSize / fullSize
        textOffset = edgeMargin * (1f - textScale)

        // Starts in the collapsed state, with the mask fully opaque and the other elements hidden.
        applySlideOffset(0f)

        // Any favorites change rebuilds the list from the new sections, and that rebuild also
        // clears the search text.
        FavoritesRepository.events.events().bindTo(contentView).mainThread().doOnNext { ev ->
            when (ev) {
                is FavoritesRepository.FavoritesEvent.FavoritesUpdated -> buildBoards(ev.favorites.sections)
            }
        }.subscribe(DefaultObserver())

        // The handler returns resetIfEmpty's result, which is true only when it cleared a search.
        val backPressHandler = FlipboardActivity.BackPressHandler { resetIfEmpty() }
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                activity.addBackPressHandler(backPressHandler)
                // These subscriptions are created again on each attach. A recommended-boards
                // change, or any event on FlipboardManager's bus, reloads the whole list.
                User2.eventBus.events()
                    .filter { it is RecommendedBoardsChanged }
                    .map { it as RecommendedBoardsChanged }
                    .bindTo(contentView)
                    .mainThread()
                    .doOnNext { loadBoards() }
                    .subscribe()

                FlipboardManager.instance.eventBus.events.bindTo(contentView).mainThread().doOnNext {
                    loadBoards()
                }.subscribe()
            }

            // Only the back handler is removed here, and the subscriptions above stay bound to
            // contentView through bindTo.
            override fun onViewDetachedFromWindow(v: View) {
                activity.removeBackPressHandler(backPressHandler)
            }
        })
    }

    fun logEnter() {
        ActivityHelper.createUsageEvent(UsageEvent.EventAction.enter).submit()
    }

    /**
     * Update elements' alpha and visibility based on sheet's slide offset
     */
    fun applySlideOffset(offset: Float) {
        if (offset <= maskThreshold) {
            maskView.alpha = (maskThreshold - offset) / maskThreshold
            maskView.visibility = View.VISIBLE
        } else {
            maskView.visibility = View.INVISIBLE
        }
        // The field shows only when the sheet is effectively fully open, with 0.999 absorbing
        // float error.
        if (offset >= 0.999f) {
            searchInput.visibility = View.VISIBLE
        } else {
            searchInput.visibility = View.INVISIBLE
            if (slideOffset < 0.999f) hideKeyboard(searchInput)
        }
        slideOffset = offset
        // For example, at offset 0.875 the bottom line alpha is (0.875 - 0.75) / 0.25 = 0.5.
        if (offset >= bottomLineStart) {
            bottomLine.alpha = (offset - bottomLineStart) / (1f - bottomLineStart)
            bottomLine.visibility = View.VISIBLE
        } else {
            bottomLine.visibility = View.INVISIBLE
        }
        // The icon is GONE only when loggedOut, and then it is left untouched. At offset 0.95 the
        // alpha is 0.5, and translationX is interpolated by lerp between the icon's measured width
        // and 0.
        if (searchIcon.visibility != View.GONE) {
            if (offset >= searchIconStart) {
                val alpha = (offset - searchIconStart) / (1f - searchIconStart)
                searchIcon.translationX = lerp(alpha, searchIcon.measuredWidth.toFloat(), 0f)
                searchIcon.alpha = alpha
                searchIcon.visibility = View.VISIBLE
            } else {
                searchIcon.visibility = View.INVISIBLE
            }
        }
    }

    fun setBoards(boards: List<TopicInfo>) {
        // This is a reference comparison, so only the list object stored in currentBoards counts
        // as the built list, not an equal copy.
        listIsCurrent = boards === currentBoards
        boardsList.setBoards(if (boards.isEmpty()) noResultsBoards else boards)
        // Returns to the top so that new results or a rebuilt list start at their first entry.
        boardsList.scrollToPosition(0)
    }

    private fun loadBoards() {
        // Shows the spinner and hides any earlier error before the new request starts.
        loadingIndicator.visibility = View.VISIBLE
        errorView?.hide()
        var subscribedSections: List<Section> = emptyList()
        // Recommended boards are fetched first, then favorites. subscribedSections is set in
        // doOnNext before map passes the boards on, so it is filled when buildBoards runs.
        FlipboardManager.instance.user.fetchRecommendedBoards().flatMap { boards ->
            FavoritesRepository.loadFavorites().doOnNext { subscribedSections = it.sections }.map { boards }
        }.mainThread().doOnNext { recomendedPackage ->
            recommended = recomendedPackage
            buildBoards(subscribedSections + FlipboardManager.instance.user.sections)
        }.doOnComplete {
            loadingIndicator.visibility = View.GONE
            errorView?.hide()
        }.doOnError {
            loadingIndicator.visibility = View.GONE
            if (errorView == null) {
                // A ViewStub can be inflated only once, so the holder is created on the first
                // failure and reused. Its retry action calls loadBoards again.
                errorView = LoadingFailedViewHolder(loadingFailedStub.inflate()) { loadBoards() }
            }
            errorView?.show()
        }.subscribe(DefaultObserver())
    }

    /**
     * Clears the search input and returns true if search results are showing instead of the built board list,
     * otherwise returns false.
     */
    private fun resetIfEmpty(): Boolean {
        // Clearing the text runs the search pipeline, which after the debounce shows currentBoards
        // again.
        return if (listIsCurrent.not()) {
            searchInput.setText(null)
            true
        } else false
    }

    private fun buildBoards(subscribedSections: List<Section>) {
        //filter boards out that are already in favorites
        val boardNames = mutableListOf<String>()
        // Sections with a null displayTitle add nothing, so they cannot filter anything out.
        subscribedSections.forEach { section -> section.displayTitle?.let { boardNames.add(it) } }

        val recommendedBoards = mutableListOf<TopicInfo>()
        // The recommended section and its header are added only when not loggedOut and at least
        // one result is left after filtering.
        if (loggedOut.not()) recommended?.recommendedResults?.let { results ->
            results.filter { it.title !in boardNames }.let { unsubscribedResults ->
                if (unsubscribedResults.isNotEmpty()) {
                    recommendedBoards.add(BoardsRecyclerView.HeaderInfo(recommendedHeader))
                    recommendedBoards.addAll(unsubscribedResults)
                }
            }
        }
        recommended?.editorialResults?.let { results ->
            results.filter { it.title !in boardNames }.let { unsubscribedResults ->
                if (unsubscribedResults.isNotEmpty()) {
                    // The editorial header appears only if recommended entries come before it.
                    // Otherwise editorial topics lead with no header.
                    if (recommendedBoards.isNotEmpty()) recommendedBoards.add(BoardsRecyclerView.HeaderInfo(editorialHeader))
                    recommendedBoards.addAll(unsubscribedResults)
                }
            }
        }
        // The custom entry is always last. Its title depends on whether the topic locale matches.
        recommendedBoards.add(BoardsRecyclerView.CustomBoardInfo(if (FlipboardManager.instance.isTopicLocaleMatch()) createBoardTitle else guestBoardTitle))
        currentBoards = recommendedBoards
        // Clearing the query makes the rebuilt list show at once through setBoards, and the
        // debounced empty query later shows it again.
        searchInput.setText(null)
        setBoards(currentBoards)
    }
}
