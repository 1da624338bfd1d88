/*
 * An onboarding screen where the user picks at least three recommended topics before continuing,
 * or logs in instead. Each time the activity starts, loadTopics fetches the recommended topics,
 * moves any topic from the stored branch properties to the front and preselects it, then hands the
 * list to the adapter, which shows rows built by TopicList. Taps on tag views toggle entries in
 * the view model's selectedTopics map, and updateContinueButton recomputes the button after each
 * change. Continue saves the selection and opens either RecommendedFollowActivity or the main
 * screen, while a completed login restarts LaunchActivity in a fresh task.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.events.DefaultObserver
import app.login.PrivacyPolicyState
import app.ads2.logNonFatal
import util.applySchedulers
import app.rx.ignoreNulls
import com.flipboard.branch.BranchRepository
import com.flipboard.data.models.BranchProperties
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.Toaster
import flipboard.gui.bindActivityView
import flipboard.gui.lazyColorFromContext
import flipboard.gui.board.TopicList
import flipboard.gui.board.TopicRowView
import flipboard.gui.section.AvatarDrawables
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable

open class TopicPickerActivity : FlipboardActivity() {

    private val loginButton: View by bindActivityView(R.id.login_button)
    private val continueButton: IconButton by bindActivityView(R.id.continue_button)
    private val legalInfoTextView: TextView by bindActivityView(R.id.legal_info_text_view)
    private val retryButton: View by bindActivityView(R.id.retry_button)
    private val enabledColor: Int by lazyColorFromContext(R.color.brand_white_new)
    private val disabledColor: Int by lazyColorFromContext(R.color.gray72)
    private lateinit var topicPickerAdapter: TopicPickerAdapter
    override fun getNavFrom(): String = "firstlaunch"
    /**
     * Computed once, at the enter event in onCreate, so the exit event reuses the same category
     * even if the branch session state changes later.
     */
    private val eventCategory by lazy {
        if (viewModel.isBranchSession) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }

    /**
     * ViewModelProvider scopes the view model to this activity, so the selected and displayed
     * topics outlive a configuration change.
     */
    protected val viewModel: TopicPickerViewModel by lazy { ViewModelProvider(this)[TopicPickerViewModel::class.java] }

    override fun createViewModel(): TopicPickerViewModel = viewModel

    class TopicPickerViewModel(
        private val branchRepository: BranchRepository
    ) : StateViewModel() {
        /**
         * The currently selected topics
         */
        val selectedTopics = HashMap<String, TopicInfo>()
        /**
         * Ids of every topic bound into a visible row at least once; being a set, rebinding the
         * same topic while scrolling does not grow it, and its size is reported as number_items on
         * exit.
         */
        val displayedTopicIds = HashSet<String>()

        fun getBranchProperties(context: Context): BranchProperties? {
            return branchRepository.getStoredProperties(context)
        }

        val isBranchSession: Boolean
            get() {
                return branchRepository.isInitialized()
            }

        /**
         * Returns null when no branch properties are stored, so callers skip the preselection
         * step.
         */
        fun getBranchTopic(context: Context): TopicInfo? {
            return getBranchProperties(context)?.let { props ->
                TopicInfo(props.remoteId, props.sectionTitle, true)
            }
        }
    }

    /**
     * The TopicInfo comes from the tag set in bindRow. The view's selected state and the map entry
     * keyed by remoteid are flipped together, so tapping a selected topic removes it.
     */
    private val topicClickListener = View.OnClickListener { v ->
        val topicInfo = v.tag as TopicInfo
        if (v.isSelected) {
            v.isSelected = false
            viewModel.selectedTopics.remove(topicInfo.remoteid)
        } else {
            v.isSelected = true
            viewModel.selectedTopics[topicInfo.remoteid] = topicInfo
        }
        updateContinueButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PrivacyPolicyState.isPrivacyPolicyRequired) {
            PrivacyPolicyState.showPrivacyPolicy(this, navFrom)
        }
        isPostLoginLaunch = false
        setContentView(R.layout.activity_topic_picker)
        topicPickerAdapter = TopicPickerAdapter()
        val tagsRecyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        tagsRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        tagsRecyclerView.adapter = topicPickerAdapter
        // Sets the label before any tap; after recreation it reflects the selections kept in the
        // view model.
        updateContinueButton()
        continueButton.setOnClickListener {
            logExitEvent(existingUser = false)
            completeSelection()
        }
        loginButton.setOnClickListener {
            logExitEvent(existingUser = true)
            // Only a completed sign up or login leaves this screen; otherwise the user stays on
            // the picker with the current selection.
            AccountLoginActivity.startForResult(
                this, navFrom,
                showFacebookSignupOption = true,
                disableTvLogin = true,
                emailShareDefault = false,
                requestCode = 24242
            ) {
                if (it.signUpOrLoginCompleted) {
                    finishToLaunch(existingUser = true)
                }
            }
        }
        AvatarDrawables.bindLegalText(legalInfoTextView, navFrom)

        // Creates EVENT for the section picker screen
        with(UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)) {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    /**
     * Runs on every start, so returning from login or the privacy policy reloads the list;
     * selections survive because bindRow reads them from the view model.
     */
    override fun onStart() {
        super.onStart()
        loadTopics(topicPickerAdapter, false)
    }

    override fun getScreenName(): String {
        return "topic_picker"
    }

    /**
     * Example: with 0 selected the label uses the plain format with 3, with 1 selected the
     * incomplete format with 2, and at 3 or more the button reads continue and becomes enabled.
     */
    private fun updateContinueButton() {
        // at least three topics have to be picked before continuing
        if (viewModel.selectedTopics.size < 3) {
            if (viewModel.selectedTopics.size == 0) {
                continueButton.text = getString(R.string.intro_pick_topic_button_format, 3)
            } else {
                continueButton.text = getString(
                    R.string.intro_pick_topic_button_format_incomplete,
                    3 - viewModel.selectedTopics.size
                )
            }
            continueButton.setBackgroundTintColor(disabledColor)
            continueButton.isEnabled = false
        } else {
            continueButton.setText(R.string.log_in_continue)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(enabledColor)
        }
    }

    /**
     * method is existing_user on the login path and unknown on continue; tap_count is the current
     * selection size, not the number of taps made.
     */
    private fun logExitEvent(existingUser: Boolean) {
        //Creates EVENT for the section picker screen when exit
        with(UsageEvent.create(UsageEvent.EventAction.exit, eventCategory)) {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(
                UsageEvent.CommonEventData.method,
                if (existingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown
            )
            set(UsageEvent.CommonEventData.number_items, viewModel.displayedTopicIds.size)
            set(UsageEvent.CommonEventData.tap_count, viewModel.selectedTopics.size)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.success, 1)
            submit()
        }
    }

    /**
     * Hides the retry button and shows the loading mode first. An empty result throws inside
     * doOnNext, which RxJava turns into an error, so empty and failed loads both end in doOnError.
     */
    private fun loadTopics(adapter: TopicPickerAdapter, isRetry: Boolean) {
        // loading in progress
        retryButton.visibility = View.GONE
        adapter.showLoading()
        // load topics, and refresh list upon success
        loadRecommendedTopics()
            .applySchedulers()
            .doOnNext { topics ->
                val mainListTopics = topics.takeIf { it.isNotEmpty() }?.toMutableList()
                    ?: throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
                // Example: list [A, B, C] with branch topic B becomes [B, A, C] with B selected;
                // removeIf prevents a duplicate row. Because this runs on each load, a reload
                // selects the branch topic again even if the user had cleared it.
                viewModel.getBranchTopic(this)?.let { branchTopicInfo ->
                    viewModel.selectedTopics[branchTopicInfo.remoteid] = branchTopicInfo
                    mainListTopics.removeIf { it.remoteid == branchTopicInfo.remoteid }
                    mainListTopics.add(0, branchTopicInfo)
                }

                // setTopics alone does not notify the adapter; showTopicsList must follow to
                // refresh the list.
                adapter.setTopics(mainListTopics)
                adapter.showTopicsList()
            }
            .doOnError { t: Throwable ->
                adapter.hideAll()
                // The list is hidden and the failure logged, with a message that tells a retry
                // apart from the first attempt.
                Toaster.show(this, getString(R.string.error_loading_status))
                logNonFatal(IllegalStateException(
                    if (isRetry) {
                        "No topics to display in multi-topic picker after retry"
                    } else {
                        "No topics to display in multi-topic picker"
                    },
                    t))
                retryButton.visibility = View.VISIBLE
                // Each retry passes isRetry as true, so later failures log the retry message.
                retryButton.setOnClickListener { loadTopics(adapter, isRetry = true) }
            }
            .subscribe(DefaultObserver())
    }

    /**
     * Open so subclasses can supply another source; null responses are dropped and only the
     * editorial results are passed on.
     */
    protected open fun loadRecommendedTopics(): Observable<List<TopicInfo>> {
        return FlipboardManager.instance.flapClient.client.recommendedBoards
            .ignoreNulls()
            .applySchedulers()
            .map { it.editorialResults }
    }

    /**
     * The saved topics are the values of the selection map, in the map's own order rather than the
     * order on screen.
     */
    protected open fun completeSelection() {
        PrivacyPolicyState.saveSelectedTopics(viewModel.selectedTopics.values.toList())
        if (viewModel.getBranchProperties(this)?.userFromSectionId != null) {
            RecommendedFollowActivity.start(this)
        } else {
            PrivacyPolicyState.showMainScreen(this)
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK removes this screen and its stack, so back does not return to
     * onboarding; new_user is the inverse of existingUser.
     */
    protected open fun finishToLaunch(existingUser: Boolean) {
        markOnboardingDone(existingUser)
        val intent = LaunchActivity.createIntent(this, navFrom)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("new_user", !existingUser)
        intent.putExtra("from_first_launch", true)
        startActivity(intent)
    }

    protected fun markOnboardingDone(existingUser: Boolean) {
        PrivacyPolicyState.recordOnboardingDone(existingUser, navFrom)
    }

    /**
     * Item count and types come from rowBuilder.visibleRows, which depend on the current display
     * mode; each mode change calls notifyDataSetChanged so the whole list is rebuilt.
     */
    private inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val rowBuilder: TopicList = TopicList(this@TopicPickerActivity, 4)

        override fun getItemViewType(position: Int): Int {
            return (rowBuilder.visibleRows[position] as TopicList.Row).type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Rows of type 1 get a placeholder holder; every other type gets a topic row holder.
            return if (viewType == 1) {
                PlaceholderViewHolder(parent)
            } else {
                TopicRowViewHolder(4)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Placeholder holders have no data to bind, so only topic rows are handled.
            when (holder) {
                is TopicRowViewHolder -> {
                    val topicChunkRow = rowBuilder.visibleRows[position] as TopicList.Row.Topic
                    holder.bindRow(topicChunkRow)
                }
            }
        }

        fun setTopics(mainListTopics: List<TopicInfo>) {
            rowBuilder.setTopics(mainListTopics)
        }

        fun showTopicsList() {
            rowBuilder.setDisplayMode(TopicList.DisplayMode.TOPICS_LIST)
            notifyDataSetChanged()
        }

        fun showLoading() {
            rowBuilder.setDisplayMode(TopicList.DisplayMode.LOADING)
            notifyDataSetChanged()
        }

        fun hideAll() {
            rowBuilder.setDisplayMode(TopicList.DisplayMode.HIDE_ALL)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return rowBuilder.visibleRows.size
        }
    }

    /**
     * The shared click listener is attached once when the holder is created, not on each bind,
     * because the tag already carries the topic currently shown.
     */
    private inner class TopicRowViewHolder(maxTopicsPerRow: Int) :
        RecyclerView.ViewHolder(TopicRowView(this@TopicPickerActivity, maxTopicsPerRow)) {

        private val topicTagViews: List<TopicTagView>

        init {
            val rowContainer = itemView as TopicRowView
            topicTagViews = rowContainer.topicTagViews

            for (topicTagView in topicTagViews) {
                topicTagView.setOnClickListener(topicClickListener)
                topicTagView.setTouchScalingEnabled(true)
            }
        }

        /**
         * Slots beyond the row's topic count are cleared and hidden so a recycled holder shows no
         * stale topics; the selected state is reset from the map because recycled views keep their
         * old state.
         */
        fun bindRow(topicRow: TopicList.Row.Topic) {
            val topics = topicRow.topics
            topicTagViews.forEachIndexed { index, topicTagView ->
                if (index < topics.size) {
                    val topicInfo = topics[index]
                    viewModel.displayedTopicIds.add(topicInfo.remoteid)
                    topicTagView.tag = topicInfo
                    topicTagView.setTopicText(topicInfo.title)
                    topicTagView.isSelected = viewModel.selectedTopics.containsKey(topicInfo.remoteid)
                    topicTagView.visibility = View.VISIBLE
                } else {
                    topicTagView.text = null
                    topicTagView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Inflated against the parent for layout params, but not attached to it, since RecyclerView
     * attaches item views itself.
     */
    private class PlaceholderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_row_placeholder, parent, false)
    )

    companion object {
        /**
         * Opens the picker with a plain intent and no extra flags.
         */
        fun start(context: Context) {
            val intent = Intent(context, TopicPickerActivity::class.java)
            context.startActivity(intent)
        }
    }
}
