/*
 * Shows a feed item's comment thread in a recycler list, with an optional preview of the item
 * above it. bind stores the section, the item's primary item and the handler, registers this view
 * as a commentary observer and picks a config service. It then calls refreshComments, which makes
 * sure an adapter exists before loadComments fetches cross-post commentary on an IO thread and
 * hands the filtered list to the adapter on the main thread. When the observed item's commentary
 * changes, onCommentaryChanged streams the comments newer than the adapter's latest timestamp and
 * performs one pending scroll. bind must run before the other methods, since they read the
 * lateinit fields it sets.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import comments.CommentAdapter
import comments.CommentaryHandler
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.R
import rx.ErrorSubscriber
import rxutil.ViewLifecycle as EventLifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import util.prepare

class CommentsView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {
    private val commentaryRecyclerProperty = bindView<RecyclerView>(this, R.id.commentary_recycler_view)
    val commentaryRecyclerView: RecyclerView by commentaryRecyclerProperty

    private val loadingIndicatorProperty = bindView<FLBusyView>(this, R.id.loading_indicator)
    val loadingIndicator: FLBusyView by loadingIndicatorProperty

    private val previewProperty = bindView<SocialItemPreview>(this, R.id.comment_preview)
    val preview: SocialItemPreview by previewProperty
    private var configService: ConfigService? = null
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var commentaryHandler: CommentaryHandler
    private var commentAdapter: CommentAdapter? = null
    private var scrollPending: Boolean = false
    /**
     * Chosen once at construction: a plain LinearLayoutManager in the layout editor or on
     * non-tablets, FixedLinearLayoutManager on tablets.
     */
    private val layoutManager = if (isInEditMode || !FlipboardManager.instance.isTablet()) LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) else FixedLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Attached here, once the inflated child views exist.
        commentaryRecyclerView.layoutManager = layoutManager
    }

    fun setPreviewClickListener(listener: View.OnClickListener) {
        preview.setOnClickListener(listener)
    }

    fun bind(section: Section, item: FeedItem, pageKey: String?, commentaryHandler: CommentaryHandler, showPreview: Boolean) {
        this.section = section
        val primaryItem = item.primaryItem
        // From here on the primary item is used for observing and fetching, while the preview
        // below still shows the item that was passed in.
        this.item = primaryItem
        this.commentaryHandler = commentaryHandler
        primaryItem.addObserver(this)
        // The item's own service is used when it has social context or is a Google Reader item,
        // otherwise "flipboard"; its newestCommentsFirst flag sets the sort direction in
        // onCommentaryChanged.
        this.configService = if (primaryItem.hasSocialContext() || primaryItem.isGoogleReaderItem) {
            FlipboardManager.instance.getConfigService(primaryItem.service)
        } else {
            FlipboardManager.instance.getConfigService("flipboard")
        }

        // The preview is shown only when requested and the passed item is not a status.
        if (showPreview && !item.isStatus) {
            preview.visibility = View.VISIBLE
            preview.setItem(item)
        } else {
            preview.visibility = View.GONE
        }
        refreshComments(false, pageKey)
    }

    fun refreshComments(scrollPending: Boolean, pageKey: String?) {
        // Only the first call creates an adapter, with an empty list, so the list is attached
        // while loading; later calls reuse it.
        if (commentaryRecyclerView.adapter == null) {
            val commentAdapter = CommentAdapter(this, context, section, item, emptyList(), commentaryHandler, pageKey)
            this.commentAdapter = commentAdapter
            commentaryRecyclerView.adapter = commentAdapter
        }
        // Consumed by the first comment emitted in onCommentaryChanged.
        this.scrollPending = scrollPending
        loadComments(pageKey)
    }

    fun loadComments(pageKey: String?) {
        // The filter keeps index 0 plus every entry with an item, so [a (no item), b (no item), c
        // (item)] becomes [a, c].
        FlipboardManager.instance.getFlapClient().fetchCrossPostCommentary(item).subscribeOn(Schedulers.io())
                .map { previewComments ->
                    // Keep the first entry and every entry that has an item
                    previewComments.filterIndexed { index, entry -> index == 0 || entry.item != null }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingIndicator.visibility = View.VISIBLE
                }
                .doOnSuccess { previewList ->
                    loadingIndicator.visibility = View.GONE
                    // A local copy allows the smart cast; a new adapter is built with the fetched
                    // list only if none exists, otherwise the existing one is updated.
                    val commentAdapter = commentAdapter
                    if (commentAdapter == null) {
                        this.commentAdapter = CommentAdapter(this, context, section, item, previewList, commentaryHandler, pageKey)
                    } else {
                        commentAdapter.update(item, previewList, pageKey)
                    }
                    commentaryRecyclerView.adapter = this.commentAdapter
                }
                .doOnError {
                    // Failures only hide the indicator; the error itself goes to ErrorSubscriber.
                    loadingIndicator.visibility = View.GONE
                }
                .subscribe(ErrorSubscriber())
    }

    override fun onDetachedFromWindow() {
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // Changes arriving before any adapter exists are ignored.
        val adapter = commentAdapter ?: return
        val itemsToCheck = ArrayList<FeedItem>()
        itemsToCheck.add(item)
        val crossPosts = item.crossPosts
        if (crossPosts != null) {
            itemsToCheck.addAll(crossPosts)
        }
        // Read once before streaming, so only comments newer than what the adapter already holds
        // pass the filter.
        val latestTimestamp = adapter.latestTimestamp()
        Observable.fromIterable(itemsToCheck)
                .prepare()
                .flatMap { feedItem -> Observable.fromIterable(feedItem.commentary?.commentary.orEmpty()) }
                .filter { commentary -> commentary.isComment && commentary.dateCreated > latestTimestamp }
                .sorted { commentary, commentary2 ->
                    java.lang.Long.signum(commentary.dateCreated - commentary2.dateCreated) * if (configService?.newestCommentsFirst == true) -1 else 1
                }.observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // Only the first emitted comment scrolls, because the flag is cleared at once;
                    // with no current item and an itemCount of 5, the target is position 6.
                    if (scrollPending) {
                        val currentItem = commentaryHandler.currentItem()
                        val position: Int
                        if (currentItem != null) {
                            position = adapter.positionOf(currentItem)
                        } else {
                            position = adapter.itemCount().coerceAtLeast(0) + 1
                        }
                        commentaryRecyclerView.smoothScrollToPosition(position)
                        scrollPending = false
                    }
                }
                .doOnTerminate {
                    loadingIndicator.visibility = View.GONE
                }
                .compose(EventLifecycle.bind(this))
                .subscribe(ErrorSubscriber())
        // Runs right after subscribing, without waiting for the stream to emit.
        adapter.refresh()
    }


    companion object {
        @JvmStatic
        var commentCache: CommentCacheEntry? = null
    }

    /**
     * Holds a comment's text with its card item and the optional item being replied to.
     */
    class CommentCacheEntry(val socialCardItem: FeedItem, val comment: CharSequence, val itemReplyingTo: FeedItem?)
}
