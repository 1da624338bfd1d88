/*
 * An immutable view-history record built from a feed item, plus the DiffUtil callback that list
 * adapters use to compare records. fromFeedItem converts the item, keeps only video-type results
 * and stamps the current time in whole seconds. The diff callback matches rows by id and compares
 * their content with data-class equality.
 */
package app.feed.holder

import androidx.recyclerview.widget.DiffUtil
import app.feed.video.BaseVideo
import app.feed.video.Clip
import app.feed.video.ValidItem
import app.feed.video.Video
import flipboard.model.FeedItem
import flipboard.model.toValidItem

/**
 * An entry of the user's item view history.
 */
data class ViewHistoryEntity(
    val id: String,
    val timeViewedSeconds: Long,
    val validItem: ValidItem<FeedItem>,
    val title:String?,
    val publisherName: String?,
    val domainName: String?,
    val type: String,
) {

    companion object ViewHistoryEntityFactory {

        val diffCallback: DiffUtil.ItemCallback<ViewHistoryEntity>
            get() = DIFF_CALLBACK

        /**
         * Returns null when toValidItem gives null or when the result is neither Video, Clip nor
         * BaseVideo; return@let null leaves only the lambda, so the whole expression becomes null.
         */
        fun fromFeedItem(feedItem: FeedItem): ViewHistoryEntity? =
            feedItem.toValidItem(false)
                ?.let { validItem ->
                    if (validItem !is Video && validItem !is Clip && validItem !is BaseVideo) {
                        return@let null
                    }
                    return validItem.let {
                        // The time is integer division of milliseconds, so 12 999 ms is stored as
                        // 12 seconds.
                        ViewHistoryEntity(
                            it.id,
                            System.currentTimeMillis() / 1_000,
                            it,
                            ViewHistoryHelper.getItemLabel(it),
                            ViewHistoryHelper.getPublisherName(it),
                            it.domainName,
                            it.type
                        )
                    }
                }

        private val DIFF_CALLBACK: DiffUtil.ItemCallback<ViewHistoryEntity> =
            object : DiffUtil.ItemCallback<ViewHistoryEntity>() {
                // Entries with the same id count as the same item, even when they are
                // different instances.
                override fun areItemsTheSame(
                    oldItem: ViewHistoryEntity,
                    newItem: ViewHistoryEntity
                ): Boolean = oldItem.id == newItem.id

                // Data-class equality covers every constructor field, including validItem, so any
                // changed field makes the row rebind.
                override fun areContentsTheSame(
                    oldItem: ViewHistoryEntity,
                    newItem: ViewHistoryEntity
                ): Boolean = oldItem == newItem
            }


    }
}
