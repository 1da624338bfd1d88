/*
 * Shows typeahead suggestions for the current query in a vertical RecyclerView. It listens on
 * SearchHelper's event bus on the main thread, and each TypeaheadResults event rebuilds the rows:
 * the query itself first, then every result title that differs from the lowercased query. Tapping
 * a row passes its text and the source tag "typeahead_search" to onItemClick.
 */
package search

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import util.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.gui.bindView
import flipboard.model.SearchResultItem
import extensions.ColorUtils
import extensions.getAttrColor as getColorFromAttr
import app.extensions.observeOnMainThread
import java.util.Locale

class TypeaheadView(
  activity: FlipboardActivity,
  private val onItemClick: ((String, String) -> Unit)?
) {

  private val adapter = TypeaheadAdapter()
  private val recyclerView: RecyclerView

  init {
    recyclerView = RecyclerView(activity).apply {
      this.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
      adapter = this@TypeaheadView.adapter
    }
    SearchHelper.eventBus.events().bindTo(recyclerView)
      .observeOnMainThread()
      .doOnNext {
        if (it is SearchHelper.Event.TypeaheadResults) {
          updateResults(it.results, it.query)
        }
      }
      .subscribe()
  }

  fun getRecyclerView(): RecyclerView = recyclerView

  private fun updateResults(searchResult: List<SearchResultItem>, query: String) {
    val listItems = mutableListOf<TitleRow>().apply {
      // The query row is always first, even when there are no results.
      add(TitleRow(query))
    }
    listItems.addAll(
      searchResult.filter {
        // Compared only against the lowercased query: for "Cats" a result titled "cats" is dropped
        // as a duplicate, while one titled "Cats" stays.
        it.title != query.lowercase(Locale.getDefault())
      }.map {
        TitleRow(it.title)
      }
    )
    adapter.items = listItems
    adapter.notifyDataSetChanged()
  }

  private inner class TypeaheadAdapter : RecyclerView.Adapter<TypeaheadAdapter.TypeaheadItemHolder>() {

    var items: List<TitleRow> = emptyList()

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: TypeaheadItemHolder, position: Int) {
      holder.setTitle(items[position].title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeaheadItemHolder =
      TypeaheadItemHolder(parent)

    inner class TypeaheadItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.typeahead_item, parent, false)
    ) {

      private val itemTextView: TextView by bindView(R.id.typeahead_item_text)
      private val imageView: ImageView by bindView(R.id.typeahead_item_image)

      init {
        // Tints the row icon with the theme's iconColor attribute.
        imageView.setColorFilter(
          ColorUtils.createColorFilter(
            itemView.context.getColorFromAttr(
              R.attr.iconColor
            )
          )
        )
        itemView.setOnClickListener {
          // Sends the text currently shown, so a recycled holder reports whatever title was bound
          // last.
          onItemClick?.invoke(itemTextView.text.toString(), "typeahead_search")
        }
      }

      fun setTitle(title: String) {
        itemTextView.text = title
      }
    }
  }
}
