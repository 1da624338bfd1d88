/*
 * Builds the Explore tab page by inflating a container that holds a tab strip, a pager and a
 * search field, then filling the pager from content guide sections delivered on an event bus. The
 * constructor subscribes to the bus first. It then starts a content guide fetch at once when
 * connected, or waits for the first network-available event. Each bus emission replaces the
 * sections, resets the tab strip scroll and reselects the tab named at construction. Tapping
 * search, or a search_text extra in the launching intent, opens the search activity, and onSearch
 * switches tabs and records a usage event.
 */
package discovery

import io.reactivex.disposables.Disposable
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager2.widget.ViewPager2
import app.R
import util.bindTo
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import extensions.ColorUtils
import extensions.getAttrColor
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.activities.BaseActivity
import flipboard.gui.CarouselPage
import flipboard.gui.ContentGuidePagerAdapter
import flipboard.gui.search.SearchPhoneActivity
import flipboard.io.NetworkAvailable
import flipboard.service.AppManager
import flipboard.service.ContentSource
import flipboard.service.StaticFileCache
import flipboard.service.ContentGuideSettings.eventBus
import flipboard.service.ContentGuideSettings.fetchContentGuide
import flipboard.toolbox.usage.UsageEvent
import app.events.DefaultObserver

/**
 * The view for the Explore/Discover tab
 */
class ExploreTabView(private val activity: BaseActivity, container: ViewGroup?, private val initialTargetTab: String?) : CarouselPage {

    override val view: View
    /**
     * Inflated with attachToRoot false, so adding it to the hierarchy is left to whoever holds
     * view.
     */
    private val containerView: View = activity.layoutInflater.inflate(R.layout.explore_tab_container, container, false)
    private var viewPager: ViewPager2
    private var adapter: ContentGuidePagerAdapter
    /**
     * Holds the pending network-wait subscription; it is non-null only between scheduling and the
     * first network-available event.
     */
    private var searchDisposable: Disposable? = null

    init {
        val tabLayout: TabLayout = containerView.findViewById(R.id.tab_layout)
        viewPager = containerView.findViewById(R.id.view_pager)
        val searchTextView = containerView.findViewById<TextView>(R.id.explore_search)

        adapter = ContentGuidePagerAdapter(activity)
        viewPager.adapter = adapter

        // Titles are read from the adapter per position, so they follow whatever sections the
        // adapter holds when the tabs are laid out.
        TabLayoutMediator(tabLayout, viewPager, { tab, position ->
            tab.setText(adapter.getPageTitle(position))
        }).attach()

        // Subscribed before the fetch below starts, so emissions caused by that fetch can reach
        // this handler; the first component of each event is the config whose sections feed the
        // adapter.
        eventBus.events()
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { (configContentGuide) ->
                adapter.setSections(configContentGuide.sections)
                // Makes sure the tab bar is scrolled to the beginning
                tabLayout.scrollX = 0
                // Reapplies initialTargetTab after every section update, because positions can
                // shift when sections are replaced; a null or unknown id leaves the current page
                // as is.
                selectTab(initialTargetTab)
            }
            .bindTo(containerView)
            .subscribe(DefaultObserver())

        // Fetch the content guide now if the network is available,
        // otherwise once it becomes available.
        if (AppManager.instance.networkManager.isConnected()) {
            StaticFileCache.log.info("[" + ContentSource.CONTENT_GUIDE.filename + "] Explore Tab: fetching...")
            fetchContentGuide().subscribe(DefaultObserver())
        } else {
            StaticFileCache.log.info("[" + ContentSource.CONTENT_GUIDE.filename + "] Explore Tab: network not available, scheduling for later...")
            // The disposable is kept so the handler can stop listening after the first
            // NetworkAvailable event, which makes the fetch run once.
            searchDisposable = AppManager.instance.networkManager.networkEvents()
                .subscribeOnIo()
                .filter { event -> event is NetworkAvailable }
                .observeOnMain()
                .doOnNext {
                    StaticFileCache.log.info("[" + ContentSource.CONTENT_GUIDE.filename + "] Explore Tab: network now available, fetching...")
                    fetchContentGuide().subscribe(DefaultObserver())
                    searchDisposable?.dispose()
                    searchDisposable = null
                }
                .bindTo(containerView)
                .subscribeWith(DefaultObserver())
        }

        // Styling
        val searchDrawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_search, null)
        // Tint and bounds are applied only when the drawable resolves. setCompoundDrawables draws
        // nothing without explicit bounds, and a null drawable just shows no icon.
        if (searchDrawable != null) {
            searchDrawable.setColorFilter(ColorUtils.createColorFilter(activity.getAttrColor(R.attr.searchIconColor)))
        }
        if (searchDrawable != null) {
            searchDrawable.setBounds(0, 0, searchDrawable.intrinsicWidth, searchDrawable.intrinsicHeight)
        }
        searchTextView.setCompoundDrawables(searchDrawable, null, null, null)

        searchTextView.setOnClickListener {
            startSearch(null)
        }

        // If the activity was started with search text, pass it along to the search activity
        activity.intent.also {
            if (it.hasExtra("search_text")) {
                startSearch(it.getStringExtra("search_text"))
            }
        }

        view = containerView
    }

    fun startSearch(initialSearchTerm: String?) {
        val searchIntent = Intent(activity, SearchPhoneActivity::class.java)
        // A null or empty term leaves the extra out, so the search screen starts without preset
        // text.
        if (initialSearchTerm != null && initialSearchTerm.isNotEmpty()) {
            searchIntent.putExtra("search_text", initialSearchTerm)
        }
        activity.startActivity(searchIntent)
        // Passing zero for both resources turns off the enter and exit animations for this switch.
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Switches to the tab whose id equals searchType, logs entry into search with the referring
     * page, and clears the discovery unread indicator flag.
     */
    override fun onSearch(searchType: String?, referringPage: String?) {
        selectTab(searchType)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.nav_from, referringPage)
                .submit()

        // Stop showing the discovery unread indicator
        if (AppManager.instance.sharedPreferences.getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true)) {
            AppManager.instance.sharedPreferences
                    .edit()
                    .putBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", false)
                    .apply()
        }
    }

    fun selectTab(pageId: String?) {
        if (pageId != null) {
            val pagePosition = adapter.getPosition(pageId)
            // A negative position from getPosition means no match, and the current page is left
            // unchanged.
            if (pagePosition > -1) {
                viewPager.setCurrentItem(pagePosition)
            }
        }
    }

    /**
     * Does nothing; the subscriptions above go through bindTo with the container view.
     */
    override fun onDestroy() {
    }

    companion object
}
