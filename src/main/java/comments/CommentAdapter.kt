/*
 * RecyclerView adapter over a flat list of comments. setComments flattens activity entries into
 * that list: it keeps only comments, drops repeated ids and sorts by creation time. The
 * constructor and update fill the list from fetched activity, while refresh rebuilds it from the
 * commentary the item and its cross posts hold now. Every change replaces the whole list and calls
 * notifyDataSetChanged. While binding, the row whose comment is the very instance
 * CommentaryHandler.currentItem returns is marked selected. positionOf gives the row to scroll to.
 */
package comments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImageManager
import flipboard.gui.CommentsView
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R
import ui.util.relativeTime

/**
 * The comments of [item] and of its cross posts, oldest first, one row each (author, text, age).
 * [previewList] holds the activity fetched for the item and its cross posts; [pageKey] is the key
 * of the page of comments shown.
 */
class CommentAdapter(
    private val commentsView: CommentsView,
    private val context: Context,
    private val section: Section,
    private var item: FeedItem,
    previewList: List<CommentaryResult.Item<FeedItem>>,
    private val commentaryHandler: CommentaryHandler,
    private var pageKey: String?
) : RecyclerView.Adapter<CommentAdapter.CommentHolder>() {
    /**
     * Owned and rebuilt only by setComments, so it is always sorted oldest first with no repeated
     * id.
     */
    private val comments = ArrayList<FeedItem>()

    /**
     * Filled before any observer is attached, so no change notification is needed here.
     */
    init {
        setComments(previewList)
    }

    /** Shows the freshly fetched activity [previewList] of [item]. */
    fun update(item: FeedItem, previewList: List<CommentaryResult.Item<FeedItem>>, pageKey: String?) {
        // The item is replaced so that a later refresh reads the new item's commentary.
        this.item = item
        this.pageKey = pageKey
        setComments(previewList)
        // Rows are replaced as a whole, with no diffing, so the full-change notification is
        // required.
        notifyDataSetChanged()
    }

    /** Re-reads the activity the item and its cross posts hold now (after a change was posted to them). */
    fun refresh() {
        // The item's own commentary goes first and then each cross post's in order. Because of
        // that order, when an id repeats, setComments keeps the item's own copy.
        val activity = ArrayList<CommentaryResult.Item<FeedItem>>()
        item.commentary?.let { activity.add(it) }
        item.crossPosts?.forEach { crossPost -> crossPost.commentary?.let { activity.add(it) } }
        setComments(activity)
        notifyDataSetChanged()
    }

    /** The creation time (seconds) of the newest comment shown; 0 when there is none. */
    fun latestTimestamp(): Long = comments.maxOfOrNull { it.dateCreated } ?: 0L

    /** The row of [comment], or the end of the list when it isn't shown. */
    fun positionOf(comment: FeedItem): Int {
        // A comment matches as the same instance or by a non-null equal id, so a comment with a
        // null id is found only as that exact object.
        val index = comments.indexOfFirst { it === comment || (comment.id != null && it.id == comment.id) }
        // A missing comment maps to comments.size, one past the last row. With 3 rows, that is 3.
        return if (index >= 0) index else comments.size
    }

    /**
     * Returns the same count as getItemCount.
     */
    fun itemCount(): Int = comments.size

    override fun getItemCount(): Int = comments.size

    /**
     * Rows are inflated with the parent for their layout params but not attached; RecyclerView
     * attaches them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentHolder =
        CommentHolder(LayoutInflater.from(parent.context).inflate(R.layout.comment_row, parent, false))

    override fun onBindViewHolder(holder: CommentHolder, position: Int) {
        // Focus is tested by identity, so a different object with the same id isn't highlighted.
        holder.bind(comments[position], comments[position] === commentaryHandler.currentItem())
    }

    private fun setComments(activity: List<CommentaryResult.Item<FeedItem>>) {
        comments.clear()
        // Ids are de-duplicated within one call only. For example, entries with ids a, b, a give
        // the rows a and b.
        val seen = HashSet<String>()
        for (entry in activity) {
            // A null commentary list counts as empty, and activity entries that aren't comments
            // are dropped.
            entry.commentary.orEmpty()
                .filter { it.isComment }
                .forEach { comment ->
                    // A comment cross-posted to several services is shown once.
                    val id = comment.id
                    // seen.add returns false for an id already taken. Comments with a null id are
                    // always kept.
                    if (id == null || seen.add(id)) {
                        comments.add(comment)
                    }
                }
        }
        // sortBy is stable, so comments with equal dateCreated keep the order in which they were
        // collected.
        comments.sortBy { it.dateCreated }
    }

    inner class CommentHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder and reused for every row it binds.
         */
        private val avatarView: ImageView = view.findViewById(R.id.comment_row_avatar)
        private val authorView: TextView = view.findViewById(R.id.comment_row_author)
        private val textView: TextView = view.findViewById(R.id.comment_row_text)
        private val timeView: TextView = view.findViewById(R.id.comment_row_time)

        fun bind(comment: FeedItem, focused: Boolean) {
            authorView.text = comment.authorDisplayName
            textView.text = comment.text
            // A dateCreated of 0 or below is treated as unknown and leaves the time blank.
            timeView.text = if (comment.dateCreated > 0) comment.dateCreated.relativeTime(context) else null
            // The selected state lets the row's background mark the focused comment.
            itemView.isSelected = focused
            val avatar = comment.authorImage
            if (avatar != null) {
                avatarView.visibility = View.VISIBLE
                // The avatar is loaded and circle-cropped into the reused view.
                ImageManager.newBuilder(context).circleCrop().loadImage(avatar).into(avatarView)
            } else {
                // The old image is cleared so a recycled row doesn't show the previous author's
                // avatar. INVISIBLE keeps its space so the text stays aligned.
                avatarView.setImageDrawable(null)
                avatarView.visibility = View.INVISIBLE
            }
        }
    }
}
