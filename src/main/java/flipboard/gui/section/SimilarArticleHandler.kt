/*
 * After a delay read from remote config, fetches stories related to a feed item's more-stories
 * section link and hands the first one that is neither muted nor already in the section to the
 * caller's insert callback. tryInsertSimilarArticles runs one Rx chain at a time, held in
 * subscription: starting a new one disposes the old one, and cancel(true) stops it. Items inserted
 * this way are remembered and never trigger another lookup until clearInsertedItems is called.
 * Before insertion, the item's source domain is added to the key-values of the section's DFP ad
 * unit.
 */
package flipboard.gui.section

import app.experiments.RemoteConfigFlags
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.hasItems
import flipboard.toolbox.mapNotNull
import flipboard.toolbox.unwrapNonNull
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import json.JsonMapper
import json.fromJsonStreaming
import rx.ObserverAdapter
import util.Logger
import app.ads2.NativeAdHelper
import java.util.concurrent.TimeUnit

class SimilarArticleHandler(
        private val section: Section,
        private val articleInsertHandler: (FeedItem) -> Unit) {

    private var subscription: Disposable? = null
    /**
     * Items already handed to the insert callback, checked so an inserted story does not start its
     * own similar-article lookup.
     */
    private val insertedItems = HashSet<FeedItem>()

    private val logger = Logger
            .getOrCreate(SimilarArticleHandler::class.java.simpleName)

    private fun isDuplicateArticle(feedItem: FeedItem): Boolean {
        // The URL field (AMP or plain) is chosen from the item being checked, not from each
        // compared item, so every comparison uses the same field.
        val getItemSourceUrl = { fi: FeedItem ->
            if (feedItem.isAMP) fi.sourceAMPURL else fi.sourceURL
        }
        val source = getItemSourceUrl(feedItem)

        // Return if article exists in the current feed
        if (section.items.any { getItemSourceUrl(it) == source }) {
            return true
        }

        // Return if article exists in the current pending items
        if (section.pendingItems.any { getItemSourceUrl(it) == source }) {
            return true
        }

        return false
    }

    /**
     * Emits the child items of the returned group; a response that is not a group or has no items
     * emits nothing, so no article is inserted.
     */
    private fun fetchRelatedStories(remoteId: String): Observable<List<FeedItem>> {
        return FlipboardManager.instance.flapClient.api
                .getRelatedStories(remoteId)
                .applySchedulers()
                .flatMap {
                    val feedItem = fromJsonStreaming(it.byteStream(), FeedItem::class.java)
                    Observable.just(JsonMapper.read(feedItem))
                }
                .filter { it.isGroup && it.items.hasItems() }
                .map { it.items }
    }

    private fun isInsertedItem(feedItem: FeedItem): Boolean = insertedItems.contains(feedItem)

    fun clearInsertedItems() = insertedItems.clear()

    /**
     * Only a forced cancel disposes the pending chain; with force false the call does nothing.
     */
    fun cancel(force: Boolean) {
        if (force) {
            logger.debug("Canceling similar article insertion")
            subscription?.dispose()
        }
    }

    fun tryInsertSimilarArticles(feedItem: FeedItem) {
        val remoteId = feedItem.moreStoriesUserSectionLink?.remoteid

        if (remoteId.isNullOrEmpty()) {
            logger.debug("No provided section links to retrieve similar stories.")
            return
        }

        // Seconds to wait before fetching: 5 delays the request by five seconds, while -1 turns
        // insertion off.
        val insertAfterSeconds = RemoteConfigFlags.getInsertSimilarArticleDelaySeconds()

        // a negative delay disables insertion; items that were inserted as similar articles are skipped
        if (insertAfterSeconds < 0 || isInsertedItem(feedItem)) {
            return
        }

        // A new request cancels any delay or fetch still pending for the previous item.
        subscription?.dispose()

        subscription = Observable.just(remoteId)
                .delay(insertAfterSeconds, TimeUnit.SECONDS)
                .flatMap(this::fetchRelatedStories)
                .mapNotNull { items ->
                    items.filter {
                        // The first related story that passes both checks is used; firstOrNull
                        // gives null when every candidate is filtered out.
                        !FlipboardManager.instance.user.isMuted(it, true) && !isDuplicateArticle(it)
                    }.firstOrNull()
                }
                .unwrapNonNull()
                .doOnNext { similarFeedItem ->
                    // append the item's source domain to the ad unit's key-values
                    val adHints = section.meta.adHints
                    val sourceDomain = similarFeedItem.sourceDomain
                    if (sourceDomain != null && adHints != null) {
                        val dfpAdUnit = NativeAdHelper.findDfpAdUnit(adHints)
                        val kvs = dfpAdUnit?.kvs
                        if (kvs != null) {
                            // A missing or non-list value starts an empty list. For example,
                            // ["a.com"] with domain "b.com" becomes ["a.com", "b.com"], while
                            // domain "a.com" leaves it unchanged.
                            val domains = kvs["source_domains"] as? List<Any?>
                                    ?: mutableListOf()
                            // add it only once
                            val updatedDomains = if (!domains.contains(sourceDomain)) domains + sourceDomain else domains
                            // A new map with the updated list is assigned back to the ad unit,
                            // rather than the existing kvs map being changed in place.
                            val updatedKvs = kvs.toMutableMap()
                            updatedKvs["source_domains"] = updatedDomains
                            dfpAdUnit?.kvs = updatedKvs
                        }
                    }
                    logger.debug("Attempting to insert similar feed item: ${similarFeedItem.title}")
                    articleInsertHandler(similarFeedItem)
                    // Adding the item to pendingItems lets isDuplicateArticle reject it on later
                    // lookups.
                    insertedItems.add(similarFeedItem)
                    section.pendingItems.add(similarFeedItem)
                }
                .doFinally { subscription = null }
                .subscribeWith(ObserverAdapter())
    }
}
