/*
 * Supplies the pages of a search-results pager, one vertical RecyclerView per tab, each driven by
 * a SearchResultAdapter wired to the constructor callbacks. Tab positions are fixed once in the
 * companion object from the story-search setting. getPageTitle, getTabKey and getTabPosition
 * translate between those positions, title strings and category keys. Row lists per tab are held
 * in tabItems, exposed through getTabItems; instantiateItem hands a tab's current list to its page
 * adapter. destroyItem returns the RecyclerView, with its adapter, to a view cache for reuse, and
 * adaptersByPosition tracks only the pages currently instantiated.
 */
package search

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardSettings
import util.ViewCache
import java.util.HashMap
import java.util.Locale

class SearchPagerAdapter(
  private val activity: FlipboardActivity,
  private val seeMoreSearch: (String, String?, Int) -> Unit,
  private val seeMoreNavigate: (String) -> Unit,
  private val seeMoreSocial: (String, Int) -> Unit,
  private val onItemClickedInTab: (Int, SearchResultItem) -> Unit,
  private val onSocialMoreItemClicked: (String) -> Unit,
  private val reachEndOfList: () -> Unit
) : PagerAdapter() {

  companion object {
    /**
     * Read once when the companion object initializes, so the tab layout stays fixed for the rest
     * of the process even if the setting changes.
     */
    private val storySearchEnabled = FlipboardSettings.instance.enableStorySearch
    // without story search there is no story tab and every later tab moves up by one
    private val baseTab = if (storySearchEnabled) 0 else -1
    /**
     * With story search off this is -1, which no real page has, so the story cases in getPageTitle
     * and getTabKey never match. Enabled gives story 1, topic 2, magazine 3, profile 4, social 5
     * and 6 tabs; disabled gives topic 1, magazine 2, profile 3, social 4 and 5 tabs.
     */
    private val storyPosition = if (storySearchEnabled) 1 else -1
    private val topicPosition = baseTab + 2
    private val magazinePosition = baseTab + 3
    private val profilePosition = baseTab + 4
    private val socialPosition = baseTab + 5
    private val tabCount = baseTab + 6
  }

  /**
   * Starts with one empty row list per tab so instantiateItem can index any position before
   * results arrive.
   */
  private val tabItems: MutableList<List<SearchRow>> = (0 until tabCount).map {
    listOf<SearchRow>()
  }.toMutableList()
  /**
   * Holds only adapters of pages that are currently instantiated, so getTabAdapter returns null
   * for a tab the pager has destroyed or not yet built.
   */
  private val adaptersByPosition = HashMap<Int, SearchResultAdapter>()
  private var viewCache = ViewCache<Class<*>>(1, 3)

  override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    // Removed before the view goes to the cache so a recycled adapter is not still reported for a
    // position that no longer shows it.
    adaptersByPosition.remove(position)
    viewCache.put(RecyclerView::class.java, `object`)
    container.removeView(`object` as View)
  }

  override fun getCount(): Int = tabCount

  /**
   * Position 0, and any position matching no tab, gets the top-results title.
   */
  override fun getPageTitle(position: Int): CharSequence =
    activity.resources.getString(
      when (position) {
        storyPosition -> R.string.search_tab_story
        topicPosition -> R.string.search_tab_topic
        magazinePosition -> R.string.search_tab_magazine
        profilePosition -> R.string.search_tab_profile
        socialPosition -> R.string.search_tab_social
        else -> R.string.search_tab_top
      }
    ).uppercase(Locale.getDefault())

  fun getTabKey(position: Int): String? {
    return when (position) {
      profilePosition -> "profile"
      storyPosition -> "story"
      topicPosition -> "topic"
      magazinePosition -> "magazine"
      socialPosition -> "social"
      else -> null
    }
  }

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    // A cached RecyclerView already has its layout manager and SearchResultAdapter, so only a
    // newly built one needs that setup.
    val recyclerView = viewCache.get(RecyclerView::class.java, RecyclerView::class.java)
      ?: RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = SearchResultAdapter(
          seeMoreSearch,
          seeMoreNavigate,
          seeMoreSocial,
          onItemClickedInTab,
          onSocialMoreItemClicked,
          reachEndOfList
        )
      }

    (recyclerView.adapter as SearchResultAdapter).apply {
      items = tabItems[position]
      // A reused view may carry another tab's scroll offset, so each page starts at its first row.
      recyclerView.scrollToPosition(0)
      adaptersByPosition[position] = this
    }
    container.addView(recyclerView)
    return recyclerView
  }

  /**
   * Inverse of getTabKey; an unknown category gives -1, and so does "story" when story search is
   * disabled.
   */
  fun getTabPosition(category: String): Int {
    return when (category) {
      "profile" -> profilePosition
      "story" -> storyPosition
      "topic" -> topicPosition
      "magazine" -> magazinePosition
      "social" -> socialPosition
      else -> -1
    }
  }

  fun getTabAdapter(tabPosition: Int): SearchResultAdapter? = adaptersByPosition[tabPosition]

  fun getTabItems(): MutableList<List<SearchRow>> = tabItems

  /**
   * The page object is the RecyclerView itself, so identity comparison is enough.
   */
  override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
}
