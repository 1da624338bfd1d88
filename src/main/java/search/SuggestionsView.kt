/*
 * Builds a vertical list of search suggestions: recent searches from stored preferences first,
 * then trending searches from FlipboardManager, each group under its own header row. Trending rows
 * are collected once at construction into suggestions, while refreshSuggestions rebuilds the
 * recent part each time and appends them. It runs at init and again on every SuggestionsUpdated
 * event from SearchHelper's event bus. Tapping an item reports its text and a source tag through
 * onItemClick, and the clear button on the recent header calls clearHistory, which empties stored
 * history and removes the recent rows from the list.
 */
package search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import util.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.model.SuggestedSearchItem
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import json.JsonUtil
import json.TypeDescriptor
import util.getStringOrNull

class SuggestionsView(
  private val activity: FlipboardActivity,
  private val onItemClick: ((String, String) -> Unit)?
) {

  private val adapter = SuggestionsAdapter()
  private val recyclerView: RecyclerView
  /**
   * Holds only the trending header and items; filled once in init and appended after the recent
   * rows on each refresh.
   */
  private val suggestions = mutableListOf<SuggestedSearchItem>()

  init {
    recyclerView = RecyclerView(activity).apply {
      this.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
      adapter = this@SuggestionsView.adapter
    }
    // Blank entries are dropped; if none remain, takeIf yields null and no trending header is
    // added either.
    FlipboardManager.instance.trendingSearches.filter {
      it.isNotEmpty()
    }.takeIf {
      it.isNotEmpty()
    }?.let {
      // header
      suggestions.add(
        SuggestedSearchItem(
          activity.resources.getString(R.string.trending_searches),
          true,
          SuggestedSearchItem.TYPE_TRENDING
        )
      )

      // add items
      suggestions.addAll(it.map {
        SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_TRENDING)
      })
    }

    // Runs after suggestions is filled so the first list already contains the trending rows.
    this.refreshSuggestions()

    // Other event types are filtered out; each SuggestionsUpdated rebuilds the whole list.
    SearchHelper.eventBus.events().bindTo(recyclerView).filter {
      it is SearchHelper.Event.SuggestionsUpdated
    }.doOnNext {
      this.refreshSuggestions()
    }.subscribe()
  }

  fun clearHistory() {
    FlipboardManager.instance.sharedPreferences2.edit()
      .putString("recent_search_suggestions", "")
      .apply()
    val items = adapter.items
    // index of the last recent-search row; everything up to it is removed
    val length = items.indexOfLast {
      it.type == SuggestedSearchItem.TYPE_RECENT
    }
    // The remaining trending rows are exactly the rows left after the removed range, so a range
    // removal keeps the adapter consistent.
    adapter.items = suggestions
    adapter.notifyItemRangeRemoved(0, length + 1)
    SearchHelper.logUsageEvent(null, null, "clear_search_history")
  }

  fun getRecyclerView(): RecyclerView = recyclerView

  private fun refreshSuggestions() {
    val items = mutableListOf<SuggestedSearchItem>()

    // A non-blank value is parsed as a JSON list of strings; a missing or blank value, or an empty
    // parsed list, leaves out the recent section and its header.
    GlobalPrefs.globalSharedPrefs.getStringOrNull("recent_search_suggestions")?.let {
      if (it.isNotBlank()) {
        return@let JsonUtil.listFromJson(
          it,
          TypeDescriptor<List<String>>()
        )
      } else {
        return@let null
      }
    }?.takeIf {
      it.isNotEmpty()
    }?.let {
      // history items
      // add header
      items.add(
        SuggestedSearchItem(
          activity.resources.getString(R.string.recent_searches),
          true,
          SuggestedSearchItem.TYPE_RECENT
        )
      )

      items.addAll(it.map {
        SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_RECENT)
      })
    }

    items.addAll(suggestions)
    // The list is rebuilt from scratch, so the whole data set is reported changed.
    adapter.items = items
    adapter.notifyDataSetChanged()
  }

  private inner class SuggestionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<SuggestedSearchItem> = emptyList()

    override fun getItemCount(): Int = items.size

    /**
     * View type 0 is a header row and 1 an item row, matching onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int =
      if (items[position].isHeaderTitle) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
      if (viewType == 1) {
        ItemViewHolder(parent)
      } else {
        HeaderViewHolder(parent)
      }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      (holder as? HeaderViewHolder)?.let {
        val item = items[position]
        val text = item.itemText
        val searchHolder = it
        searchHolder.bind(text)
      } ?: (holder as? ItemViewHolder)?.let {
        val item = items[position]
        val searchHolder = it
        searchHolder.bind(item)
      }
    }

    private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
      LayoutInflater.from(parent.context).inflate(R.layout.suggested_search_header, parent, false)
    ) {

      private val titleView: TextView = itemView.findViewById(R.id.suggested_header_title_text)
      private val clearView: TextView = itemView.findViewById(R.id.suggested_header_clear_text)

      init {
        clearView.setOnClickListener {
          clearHistory()
        }
      }

      fun bind(text: String) {
        titleView.text = text
        // The clear button shows only on the header whose text is the recent-searches title; the
        // trending header hides it.
        clearView.visibility =
          if (text == activity.resources.getString(R.string.recent_searches)) View.VISIBLE else View.GONE
      }
    }

    private inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
      LayoutInflater.from(parent.context).inflate(R.layout.suggested_search_item, parent, false)
    ) {

      /**
       * Null until bind runs, and clicks while it is null are ignored.
       */
      private var searchSource: String? = null
      private val textView: TextView = itemView.findViewById(R.id.suggested_item_text_view)

      init {
        itemView.setOnClickListener {
          val source = searchSource
          if (source != null) {
            onItemClick?.invoke(textView.text.toString(), source)
          }
        }
      }

      fun bind(suggestedSearchItem: SuggestedSearchItem) {
        textView.text = suggestedSearchItem.itemText
        // Any type other than recent is reported as a trending search.
        searchSource = if (suggestedSearchItem.type == SuggestedSearchItem.TYPE_RECENT) {
          "recent_search"
        } else {
          "trending_search"
        }
      }
    }
  }
}
