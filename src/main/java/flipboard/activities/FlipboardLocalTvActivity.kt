/*
 * Shows the Flipboard TV feed for a local location that the user picks from a spinner. onCreate
 * starts loading the "flipboard_tv_home" feed into the view model and fetches the local sections
 * on the IO thread. Back on the main thread, it fills the spinner, chooses a starting index and
 * builds a SectionView for that section. Pause and resume are passed on to that presenter, and
 * pendingResume covers a resume that arrives before the presenter exists. Choosing a different
 * location saves it and relaunches this activity, and the new instance finishes the older ones in
 * onStart.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import extensions.ioThread
import extensions.mainThread
import util.resolveColor
import app.feed.actionbar.SectionView
import flipboard.gui.FollowButton
import flipboard.gui.ItemSelectedListener
import flipboard.gui.bindActivityView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.events.DefaultObserver
import res.R.color as ColorRes
import res.R.id as IdRes
import res.R.layout as LayoutRes
import app.ads2.TvLocalSections

/**
 * Activity that lets the user pick a local Flipboard TV section and shows its feed.
 */
class FlipboardLocalTvActivity : SectionBaseActivity() {
    private val contentView: ViewGroup by bindActivityView(IdRes.local_tv_view_container)
    private val loadingView: ProgressBar by bindActivityView(IdRes.local_tv_loading)
    private val spinner: Spinner by bindActivityView(IdRes.local_tv_spinner)
    private val locationSelectorContainer: View by bindActivityView(IdRes.local_tv_location_selector)
    private val backButton: View by bindActivityView(IdRes.local_tv_back_button)
    private val followButton: FollowButton by bindActivityView(IdRes.local_tv_follow_button)

    /**
     * Created lazily on first use in onCreate; ViewModelProvider(this) returns the same view model
     * for this activity across configuration changes.
     */
    private val sectionFeedViewModel: SectionFeedViewModel by lazy {
        ViewModelProvider(this).get(SectionFeedViewModel::class.java)
    }

    /**
     * Null until the sections load and the chosen index exists, so every lifecycle call reaches it
     * through ?. and does nothing before then.
     */
    private var feedPresenter: SectionView? = null
    /**
     * Set when onResume runs before the presenter is built, and cleared when the presenter applies
     * it; onPause also clears it so a paused activity does not start refreshing later.
     */
    private var pendingResume = false
    /**
     * Set in onStop and read in onStart, so setNavFromBackground runs only on a return from the
     * background and not on the first start.
     */
    private var wasStopped = false
    /**
     * Kept so onDetachedFromWindow can remove the sync listener for the section that is shown; it
     * stays null if no section was built.
     */
    private var currentSection: Section? = null

    override val feedItems: List<FeedItem>?
        get() = feedPresenter?.getFeedItems()?.filterNotNull()

    override fun getPageType() = "section"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbarEnabled = true
        setContentView(LayoutRes.local_tv_activity)

        loadingView.indeterminateDrawable.setColorFilter(resolveColor(ColorRes.progress_tint), PorterDuff.Mode.SRC_IN)
        backButton.setOnClickListener { finish() }

        sectionFeedViewModel.loadFeed("flipboard_tv_home")

        TvLocalSections.instance.loadSections()
                .ioThread()
                .mainThread()
                .doOnNext { sections ->
                    loadingView.visibility = View.GONE
                    // Priority is the local location index, then the previously selected index,
                    // then the first entry; for example, if the first returns -1 and the second
                    // returns 2, the spinner starts at 2.
                    val selectedIndex = with(TvLocalSections.instance) {
                        when {
                            findLocalLocationIndex() > -1 -> findLocalLocationIndex()
                            getSelectedIndex() > -1 -> getSelectedIndex()
                            else -> 0
                        }
                    }
                    spinner.adapter = ArrayAdapter<String>(this@FlipboardLocalTvActivity, LayoutRes.local_tv_spinner_item, sections.map { it.title }).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
                    spinner.setSelection(selectedIndex)
                    spinner.onItemSelectedListener = object : ItemSelectedListener() {
                        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                            // The listener ignores the starting index, so the initial selection
                            // callback does not cause a relaunch; any other choice is saved and
                            // the activity relaunches without an animation.
                            if (position != selectedIndex) {
                                TvLocalSections.instance.saveLocalLocation(position)
                                launch(this@FlipboardLocalTvActivity, true)
                            }
                        }
                    }

                    locationSelectorContainer.visibility = View.VISIBLE
                    // getOrNull returns null for an empty list or an out-of-range index; in that
                    // case the selector is still shown, but no follow target or presenter is set
                    // up.
                    sections.getOrNull(selectedIndex)?.let {
                        val section = FlipboardManager.instance.user.getOrCreateSection(it.remoteId, null, it.title, it.service, null, false)
                        followButton.section = section
                        followButton.setFollowingAlignment(true)
                        followButton.from = "flipboard_tv_home"

                        feedPresenter = SectionView(this, sectionFeedViewModel, section, "flipboard_tv_home", false, false, isFlipboardTv = true).also { sectionView ->
                            sectionView.onCreate(savedInstanceState)
                            contentView.addView(sectionView.rootView)
                            // Applies a resume that happened while the sections were still
                            // loading.
                            if (pendingResume) {
                                pendingResume = false
                                sectionView.setRefreshing2(true, true)
                            }
                        }
                        currentSection = section
                    }
                }
                .doOnError { loadingView.visibility = View.GONE }
                .subscribe(DefaultObserver())
    }

    override fun onDestroy() {
        feedPresenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FlipboardManager.instance.removeSectionSyncListener(currentSection, null)
    }

    override fun onPause() {
        super.onPause()
        pendingResume = false
        feedPresenter?.setRefreshing2(false, true)
    }

    override fun onResume() {
        super.onResume()
        // With no presenter yet, the resume is only recorded, and it is applied once the presenter
        // is created.
        feedPresenter?.setRefreshing2(true, true) ?: run { pendingResume = true }
    }

    override fun onStart() {
        super.onStart()

        intent.apply {
            // After 300 ms, every other instance of this activity is finished, and the extra is
            // removed so later onStart calls on this intent skip this step.
            if (getBooleanExtra("should_finish_other_section_activities", false)) {
                FlipboardManager.instance.postDelayedMainFunction(300) {
                    FlipboardActivity.forEachActivity(FlipboardLocalTvActivity::class.java) {
                        if (it !== this@FlipboardLocalTvActivity) {
                            it.finish()
                        }
                    }
                    removeExtra("should_finish_other_section_activities")
                }
            }
        }

        if (wasStopped) {
            feedPresenter?.setNavFromBackground()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    companion object {
        /**
         * noTransition is passed as true on a relaunch from the spinner, so the new instance
         * replaces the old one without an animation.
         */
        fun launch(activity: Activity, noTransition: Boolean = false) {
            val intent = Intent(activity, FlipboardLocalTvActivity::class.java)
            intent.putExtra("should_finish_other_section_activities", true)
            activity.startActivity(intent)
            if (noTransition) {
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
