package flipboard.service

import android.util.ArrayMap
import android.util.Log
import ui.util.toMillis
import flipboard.gui.section.Group
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import util.Logger
import observables.withSchedulers
import app.events.DefaultObserver
import ui.CoreActionConfig
import json.TypeDescriptor

class ActivityCache {
    companion object {
        private val log = Logger.getOrCreate("activity")

        /**
         * Fetches activity for the items of the groups around [page], together with the items of a
         * wider range of groups around it.
         */
        fun prefetchAround(page: Int, groups: List<Group>) {
            // The core window spans two groups each side of page, clamped to the list. For page 10
            // of 30 groups it is 8..12. With no groups, end is -1 and the range is empty.
            val start = (page - 2).coerceAtLeast(0)
            val end = (page + 2).coerceAtMost(groups.size - 1)
            val allItems = ArrayList<FeedItem>()
            (start..end).forEach { position -> allItems.addAll(groups[position].items) }
            val map = activityMap(allItems, true)
            // The wider window is only requested when the core window has something to fetch.
            if (map.isNotEmpty()) {
                // Prefetch around.
                val prefetchStart = (page - 5).coerceIn(0, start)
                val prefetchEnd = (page + 5).coerceIn(end, groups.size - 1)
                val allPrefetchItems = ArrayList<FeedItem>()
                (prefetchStart..prefetchEnd)
                    .minus(start..end)
                    .forEach { position -> allPrefetchItems.addAll(groups[position].items) }
                // On a duplicate key, the entry from the wider window wins.
                val allMap = map + activityMap(allPrefetchItems, true)
                // Request includes prefetch items.
                FlipboardManager.instance.activityCache.fetchForItems(allMap)
            }
        }

        /**
         * Returns a map of the activity id to feed item for the items whose activity should be
         * fetched. The [includeSubItems] parameter controls whether or not the referred items and
         * sub items are included in the list; cross posted versions of the items are always
         * included. With [isTodayFeed] the items are keyed by the social id of their section.
         */
        fun activityMap(items: List<FeedItem>, includeSubItems: Boolean, isTodayFeed: Boolean = false): Map<String, FeedItem> {
            if (items.isEmpty()) {
                return emptyMap()
            }

            // Only one level is expanded: the referred item and the direct children of each input
            // item. Cross posts are read from every item in either case.
            val allItems = if (includeSubItems) {
                val crossposts = items.mapNotNull { it.refersTo }
                val allItems = items + crossposts
                val subItems = ArrayList<FeedItem>()
                items.forEach {
                    it.items?.apply {
                        subItems.addAll(this)
                    }
                }
                allItems + subItems
            } else {
                items
            }

            // Keys are unique, so a later item with the same id replaces an earlier one. Items
            // without an id are skipped.
            return ArrayMap<String, FeedItem>().also {
                val now = System.currentTimeMillis()
                allItems.forEach { item ->
                    if (item.canFetchActivity() && item.shouldFetchActivity(now)) {
                        if (isTodayFeed) {
                            // In the today feed, all items of one section share a key, so only the
                            // last of them is kept.
                            item.section?.socialId?.let { socialId ->
                                it.put(socialId, item)
                            }
                        } else {
                            item.socialActivityId?.let { activityId ->
                                it.put(activityId, item)
                            }
                        }
                    }
                    item.crossPosts?.forEach { crossPostedItem ->
                        if (crossPostedItem.canFetchActivity() && crossPostedItem.shouldFetchActivity(now)) {
                            crossPostedItem.socialActivityId?.let { activityId ->
                                it.put(activityId, crossPostedItem)
                            }
                        }
                    }
                }
            }
        }
    }

    // ids whose activity is currently being fetched
    private val deliverCache = ConcurrentHashMap<String, String>()

    // serialized activity by id, keeping at most 1000 entries in access order
    private val originalCache = Collections.synchronizedMap(object : LinkedHashMap<String, String>(100, 1F, true) {
        // Access order plus this check evicts the least recently used entry once there are more
        // than 1000. Reads also refresh the order.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>) = size > 1000
    })

    private fun deliverCached(ids: List<String>, success: (CommentaryResult<FeedItem>) -> Unit) {
        if (ids.isEmpty()) {
            // nothing to deliver
            return
        }
        var cachedEntries = 0
        // Every id yields an item unless its cached JSON fails to parse. Missing ids get a
        // placeholder with a shorter ttl.
        val items = ids.mapNotNull { id ->
            val cachedValue = originalCache[id]
            return@mapNotNull if (cachedValue != null) {
                var cachedItem = CoreActionConfig.fromJsonString(cachedValue, object : TypeDescriptor<CommentaryResult.Item<FeedItem>>() {})
                if (cachedItem == null) {
                    null
                } else {
                    // cached entries are delivered with a ttl of 60
                    cachedItem.ttl = 60L
                    cachedEntries++
                    cachedItem
                }
            } else {
                // ids without cached data are delivered with a ttl of 10
                CommentaryResult.Item(id, ttl = 10L)
            }
        }

        if (cachedEntries > 0) {
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "found $cachedEntries cached entries of ${ids.size}")
            }
        }

        success(CommentaryResult(items))
    }

    private fun storeItems(result: CommentaryResult<FeedItem>) {
        result.items.forEach {
            // Entries are keyed by result item id, the same ids that deliverCached looks up.
            originalCache[it.id] = CoreActionConfig.toJson(it)
        }
    }

    /**
     * Fetches the activity data for a set of ids that are not already being fetched.
     */
    fun fetchActivity(ids: Collection<String>, onFetchSuccess: (CommentaryResult<FeedItem>) -> Unit) {
        val neededActivity = ArrayList<String>()
        ids.forEach {
            // synthetic ids are never fetched
            val alreadyLoading = it.contains("synthetic") || deliverCache.putIfAbsent(it, it) != null
            if (!alreadyLoading) {
                // activity is not being fetched yet
                neededActivity.add(it)
            }
        }

        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "${neededActivity.size} of ${ids.size} ids need fetching")
        }

        // The callback still runs, with an empty result, so callers are always answered on this
        // path.
        if (neededActivity.isEmpty()) {
            // nothing to fetch
            onFetchSuccess(CommentaryResult())
            return
        }

        if (!FlipboardManager.instance.networkManager.isConnected()) {
            // reset so that it can be tried again
            deliverCache.keys.removeAll(neededActivity)
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "not fetching activity for ${neededActivity.size} items, no connection")
            }
            // deliver what is cached locally
            deliverCached(neededActivity, onFetchSuccess)
            return
        }

        if (FlipboardManager.instance.networkManager.isRestrictedToWifi()) {
            // reset so that it can be tried again
            deliverCache.keys.removeAll(neededActivity)
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "not fetching activity for ${neededActivity.size} items, no wifi")
            }
            // deliver what is cached locally
            deliverCached(neededActivity, onFetchSuccess)
            return
        }

        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "fetching activity for ${neededActivity.size} items")
        }

        // actually go fetch
        val requestObservable = FlipboardManager.instance.flapClient.client.getActivity(neededActivity)
        // A null result is dropped without calling onFetchSuccess. Results are stored before the
        // callback so later offline reads find them.
        fun activityCallback(activityResult: CommentaryResult<FeedItem>?) {
            activityResult?.apply {
                storeItems(this)
                onFetchSuccess(this)
            }
        }

        withSchedulers(requestObservable)
            .doOnNext(::activityCallback)
            .doFinally {
                // The claims are released 1000 ms later, so the same ids cannot be requested again
                // within that second.
                FlipboardManager.instance.postDelayedFunction(1000L) {
                    deliverCache.keys.removeAll(neededActivity)
                }
            }
            .subscribe(DefaultObserver())
    }

    fun fetchForItems(itemMap: Map<String, FeedItem>) {
        fetchActivity(itemMap.keys) { result ->
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "result ${result.items}")
            }
            val now = System.currentTimeMillis()
            result.items.forEach { item ->
                val feedItem = itemMap[item.id]
                if (feedItem == null) {
                    if (log.isEnabled) {
                        Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "null item for ${item.id}")
                    }
                    return@forEach
                }
                // The expiry is absolute: now plus the ttl. Placeholders delivered offline carry
                // the shorter ttl.
                feedItem.setActivity(item, item.ttl.toMillis() + now)
            }
        }
    }
}
