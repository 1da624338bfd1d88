package flipboard.gui.board

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.TopicInfo
import toolbox.colorFrom

/**
 * The list of the board creator: section headers, topics to make a board from and the entry that
 * makes a custom board. Taps on topics and on the custom entry go to [setOnBoardClick]'s listener.
 */
class BoardsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    /** A header row titled [headerTitle]; [alwaysAddFavorite] marks the topics below it as addable even when followed. */
    class HeaderInfo(headerTitle: String, val alwaysAddFavorite: Boolean = false) : TopicInfo() {
        init {
            title = headerTitle
        }
    }

    /**
     * The row that makes a custom board, titled [customTitle] and coloured by the theme attribute
     * [colorAttr] (0 keeps the list's text colour).
     */
    class CustomBoardInfo(customTitle: String, @AttrRes val colorAttr: Int = 0) : TopicInfo() {
        init {
            title = customTitle
        }
    }

    /** A topic found by search; [isBelowHeader] tells whether it comes after the "more topics" header. */
    class SearchResultTopicInfo(val isBelowHeader: Boolean) : TopicInfo()

    private var boards: List<TopicInfo> = emptyList()
    private var onBoardClick: ((TopicInfo) -> Unit)? = null
    private val density = resources.displayMetrics.density

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = BoardsAdapter()
    }

    /** Calls [listener] with the topic (or custom entry) of a tapped row. */
    fun setOnBoardClick(listener: (TopicInfo) -> Unit) {
        onBoardClick = listener
    }

    /** Shows [boards] in order. */
    fun setBoards(boards: List<TopicInfo>) {
        this.boards = boards.toList()
        adapter?.notifyDataSetChanged()
    }

    private inner class BoardsAdapter : Adapter<ViewHolder>() {
        override fun getItemCount(): Int = boards.size

        override fun getItemViewType(position: Int): Int = when (boards[position]) {
            is HeaderInfo -> TYPE_HEADER
            is CustomBoardInfo -> TYPE_CUSTOM
            else -> TYPE_TOPIC
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val textView = TextView(parent.context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                val horizontal = (16 * density).toInt()
                val vertical = ((if (viewType == TYPE_HEADER) 8 else 14) * density).toInt()
                setPadding(horizontal, vertical, horizontal, vertical)
                if (viewType == TYPE_HEADER) {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    isAllCaps = true
                    setTypeface(typeface, Typeface.BOLD)
                } else {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                }
            }
            return object : ViewHolder(textView) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val board = boards[position]
            val textView = holder.itemView as TextView
            textView.text = board.title
            when (board) {
                is HeaderInfo -> textView.setOnClickListener(null)
                is CustomBoardInfo -> {
                    if (board.colorAttr != 0) textView.setTextColor(colorFrom(textView.context, board.colorAttr))
                    textView.setOnClickListener { onBoardClick?.invoke(board) }
                }
                else -> textView.setOnClickListener { onBoardClick?.invoke(board) }
            }
        }
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_TOPIC = 1
        const val TYPE_CUSTOM = 2
    }
}
