/*
 * Lists the row kinds of a section feed. FeedUpdater uses each kind's ordinal as the RecyclerView
 * view type and maps it back with values(), so the two stay consistent within one run.
 */
package app.feed.actionbar

/**
 * The kinds of entries a section feed list shows; each kind has its own view holder.
 */
object ItemType {
    object Types {
        /**
         * Changing the order here renumbers the view types; no row keeps its number across that.
         */
        enum class ViewType {
            ITEM_SECTION,
            ITEM_HOME_CAROUSEL_COVER,
            FEED_HEADER_TODAY,
            FEED_HEADER_TOPIC,
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PROFILE,
            /**
             * A section feed adapter refuses these three kinds.
             */
            RECOMMENDED_MAGAZINES_CARD,
            RECOMMENDED_TOPICS_CARD,
            SEE_MORE,
            DIVIDER,
            AD_VAST,
            AD_MRAID,
            AD_MRAID_FULL_PAGE,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_NO_AD,
            /** A plain feed item (an article, a video, a status...). */
            ITEM_ARTICLE,
        }
    }
}
