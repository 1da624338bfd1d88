/*
 * Adapts a list of SearchRow values to a RecyclerView: each row's viewType picks a view holder,
 * and binding casts the row to its class and wires its taps to the constructor callbacks. The row
 * list is an immutable list that is replaced on every change with a matching notify call, so lists
 * returned by appendItems and insertItems stay as they were. Binding the last row also signals
 * reachEndOfList, which lets the screen load the next page.
 */
package search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import coil.load
import flipboard.model.SearchResultItem

/**
 * Shows the rows of one search tab. The callbacks come from the search screen: the "see more"
 * ones are for rows that fetch or navigate to more results, [onItemClickedInTab] gets the
 * position and the result tapped, and [reachEndOfList] runs when the last row is shown.
 */
class SearchResultAdapter(
    private val seeMoreSearch: (String, String?, Int) -> Unit,
    private val seeMoreNavigate: (String) -> Unit,
    private val seeMoreSocial: (String, Int) -> Unit,
    private val onItemClickedInTab: (Int, SearchResultItem) -> Unit,
    private val onSocialMoreItemClicked: (String) -> Unit,
    private val reachEndOfList: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced, never changed in place; the notify calls below must match each replacement, or the
     * RecyclerView's positions drift away from the data.
     */
    private var rows: List<SearchRow> = emptyList()

    /**
     * The rows shown; setting them redraws the whole list.
     */
    var items: List<SearchRow>
        get() = rows
        /**
         * Renamed on the JVM because the setter would otherwise compile to setItems(List),
         * clashing with the setItems function below.
         */
        @JvmName("assignItems")
        set(value) {
            rows = value
            notifyDataSetChanged()
        }

    fun setItems(newItems: List<SearchRow>) {
        items = newItems
    }

    /**
     * Adds [newRows] after the current rows and returns the new row list.
     */
    fun appendItems(newRows: List<SearchRow>): List<SearchRow> {
        // Example: with 3 rows and 2 new ones, start is 3 and positions 3 and 4 are announced as
        // inserted.
        val start = rows.size
        rows = rows + newRows
        notifyItemRangeInserted(start, newRows.size)
        return rows
    }

    /**
     * Puts [newRows] in place of the row at [position] (a "more" or loading row that stood for
     * them) and returns the new row list. A position outside the list appends them.
     */
    fun insertItems(newRows: List<SearchRow>, position: Int): List<SearchRow> {
        val current = rows
        // Example: with 3 rows, position 3 or -1 appends instead of replacing.
        if (position !in current.indices) {
            return appendItems(newRows)
        }
        // Example: rows [A, More, B] with position 1 and new rows [x, y] become [A, x, y, B];
        // position 1 is reported removed, then positions 1 and 2 are reported inserted.
        rows = current.subList(0, position) + newRows + current.subList(position + 1, current.size)
        notifyItemRemoved(position)
        notifyItemRangeInserted(position, newRows.size)
        return rows
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].viewType

    /**
     * Header rows reuse the title layout with their own holder, and loading and empty rows get a
     * holder with nothing to bind; an unknown type throws, so a new row type needs a case here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            SearchRow.TYPE_RESULT -> ResultViewHolder(inflater.inflate(R.layout.search_result_row, parent, false))
            SearchRow.TYPE_TITLE -> TitleViewHolder(inflater.inflate(R.layout.search_title_row, parent, false))
            SearchRow.TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.search_title_row, parent, false))
            SearchRow.TYPE_MORE -> MoreViewHolder(inflater.inflate(R.layout.search_more_row, parent, false))
            SearchRow.TYPE_LOADING -> PlainViewHolder(inflater.inflate(R.layout.search_loading_row, parent, false))
            SearchRow.TYPE_EMPTY -> PlainViewHolder(inflater.inflate(R.layout.search_empty_row, parent, false))
            SearchRow.TYPE_STORY -> StoryViewHolder(inflater.inflate(R.layout.search_result_row, parent, false))
            else -> throw IllegalArgumentException("No view for search row type $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold only while each row class's viewType maps to the matching holder above;
        // loading and empty rows match no branch and are left as inflated.
        when (val row = rows[position]) {
            is SearchResultRow -> (holder as ResultViewHolder).bind(row.searchResultItem)
            is TitleRow -> (holder as TitleViewHolder).bind(row.title)
            is CategoryHeaderRow -> (holder as HeaderViewHolder).bind(row)
            is CategoryMoreRow -> (holder as MoreViewHolder).bind(row.categoryTitle) { seeMoreNavigate(row.category) }
            is SearchMoreRow -> (holder as MoreViewHolder).bind(row.categoryTitle) { position ->
                if (row.isSocial) {
                    // The service, or the category when the row has none, is reported before the
                    // sub-category opens; with no moreResult only the report happens.
                    onSocialMoreItemClicked(row.service ?: row.category)
                    row.moreResult?.let { subcategory -> seeMoreSocial(subcategory, position) }
                } else {
                    // position is the holder's position at tap time rather than at bind time, so
                    // rows inserted since binding still leave the fetched rows in place of this
                    // one.
                    seeMoreSearch(row.category, row.moreResult, position)
                }
            }
            is StoryRow -> (holder as StoryViewHolder).bind(row)
        }
        // Runs on every bind of the last row, including rebinds after notifyDataSetChanged, so it
        // can fire more than once for the same end of the list.
        if (position == rows.size - 1) {
            reachEndOfList()
        }
    }

    /**
     * Inner so its click can reach onItemClickedInTab; the listener is set once per holder and
     * reads item, which each bind replaces, so a recycled holder reports the result it now shows.
     */
    private inner class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.search_result_image)
        private val titleView: TextView = view.findViewById(R.id.search_result_title)
        private val descriptionView: TextView = view.findViewById(R.id.search_result_description)
        private var item: SearchResultItem? = null

        init {
            view.setOnClickListener {
                val clicked = item
                val position = bindingAdapterPosition
                // NO_POSITION means the holder is being removed or awaits layout, so the tap is
                // dropped.
                if (clicked != null && position != RecyclerView.NO_POSITION) {
                    onItemClickedInTab(position, clicked)
                }
            }
        }

        fun bind(result: SearchResultItem) {
            item = result
            bindResultRow(titleView, descriptionView, imageView, result.title, result.description, result.imageURL)
        }
    }

    private class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val textView: TextView = view.findViewById(R.id.search_title_row_text)

        fun bind(row: CategoryHeaderRow) {
            textView.text = row.title
            // Bold is set on every bind; 20 and 16 are scaled pixels, the unit setTextSize(float)
            // takes.
            textView.setTypeface(textView.typeface, android.graphics.Typeface.BOLD)
            textView.textSize = if (row.isGroupHeader) 20f else 16f
        }
    }

    /** A "more" row; the click gets the row's position, where the fetched rows go. */
    private class MoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val textView: TextView = view.findViewById(R.id.search_more_row_text)

        fun bind(label: String, onClick: (Int) -> Unit) {
            textView.text = label.ifEmpty { textView.context.getString(R.string.search_more) }
            // Replaced on every bind, so a recycled holder runs the action of the row it now
            // shows.
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) onClick(position)
            }
        }
    }

    private class PlainViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /** A story: its title, its web site and its image; a tap opens the story's page. */
    private class StoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.search_result_image)
        private val titleView: TextView = view.findViewById(R.id.search_result_title)
        private val descriptionView: TextView = view.findViewById(R.id.search_result_description)

        fun bind(row: StoryRow) {
            val item = row.item
            val feedItem = item.legacyItem
            bindResultRow(titleView, descriptionView, imageView, feedItem.title, item.domainName, feedItem.imageUrl)
            itemView.setOnClickListener {
                // A tap from a context with no activity behind it does nothing.
                val activity = findActivity(itemView.context) ?: return@setOnClickListener
                app.ads2.Navigator.openWebView(activity, feedItem.title, item.sourceUrl, "main_search")
            }
        }

        /**
         * Unwraps ContextWrapper layers until an Activity appears; a ContextThemeWrapper around an
         * activity returns that activity, and a chain ending in a non-wrapper yields null.
         */
        private fun findActivity(context: android.content.Context): android.app.Activity? {
            var current: android.content.Context? = context
            while (current != null) {
                if (current is android.app.Activity) return current
                current = (current as? android.content.ContextWrapper)?.baseContext
            }
            return null
        }
    }

    private class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val textView: TextView = view.findViewById(R.id.search_title_row_text)

        fun bind(title: String) {
            textView.text = title
        }
    }
}

/**
 * Fills a result row: [title], [description] (its view hidden when there is none) and the image
 * at [imageUrl] (its view hidden when there is none).
 */
private fun bindResultRow(
    titleView: TextView,
    descriptionView: TextView,
    imageView: ImageView,
    title: String?,
    description: String?,
    imageUrl: String?
) {
    titleView.text = title
    descriptionView.text = description
    descriptionView.visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
    // Both branches set visibility because recycled views keep the previous row's state; clearing
    // the drawable stops an old image from showing.
    if (imageUrl.isNullOrEmpty()) {
        imageView.setImageDrawable(null)
        imageView.visibility = View.GONE
    } else {
        imageView.visibility = View.VISIBLE
        imageView.load(imageUrl)
    }
}
