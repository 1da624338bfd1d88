package app.ads2

import android.os.SystemClock
import android.util.Log
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import util.applyWorkerScheduler
import io.reactivex.Completable
import io.reactivex.Observable
import com.google.firebase.perf.FirebasePerformance
import java.util.regex.Pattern

/**
 * Determines whether content items are brand safe to be shown with an ad.
 *
 * Items are evaluated on a number of text attributes and their source domain.
 * See checkIsBrandSafe for more context.
 */
object BrandSafetyFilter {
    private val logger = AppLog.create("brand safety")
    /**
     * Results per item id, then per ad. Each inner map is replaced, never mutated. Nothing in this
     * object removes entries.
     */
    private val keywordCache = HashMap<String, Map<Ad, Boolean>>()

    /**
     * Returns a Completable that fails with an IllegalArgumentException if any of
     * the items is not brand safe for the ad.
     */
    fun checkItemsBrandSafe(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable {
        // Each item is checked on the worker scheduler. The merged Completable errors as soon as
        // any item is unsafe and completes when all pass. An empty list completes at once.
        val completableKeywordCheckList = items
            .map { item ->
                Observable.just(item)
                    .applyWorkerScheduler()
                    .doOnNext { block: FeedItem ->
                        if (!isBrandSafe(block, ad, keys)) {
                            throw IllegalArgumentException("Blacklisted string has been found")
                        }
                    }
                    .ignoreElements()
            }
        return Completable.merge(completableKeywordCheckList)
    }

    /**
     * Checks the brand safety of an item against the first ad found in the group before it.
     *
     * @param item The item to be checked
     * @param precedingGroup The group preceding the item, or where the item would be added
     * @return Whether this item is safe after the group.
     */
    fun isBrandSafeAfterGroup(item: FeedItem, precedingGroup: Group?): Boolean {
        // if there's no group, then keep the item
        if (precedingGroup == null) return true

        // Only the first item in the group carrying an ad is used. A missing ad or missing keys
        // counts as safe.
        val adItem = precedingGroup.items.firstOrNull { groupItem -> groupItem.getFlintAd() != null } ?: return true
        val ad = adItem.getFlintAd() ?: return true
        val keys = adItem.getAdHolder()?.brandSafetyKeys ?: return true

        return isBrandSafe(item, ad, keys)
    }

    /**
     * Checks the brand safety of all items of the group before an item against the ad of that item.
     *
     * @param item The item holding the ad
     * @param precedingGroup The group preceding the item, or where the item would be added
     * @return Whether all items of the group are safe for the ad of the item.
     */
    fun isBrandSafeWithGroup(item: FeedItem, precedingGroup: Group?): Boolean {
        // if there's no group, then keep the item
        if (precedingGroup == null) return true

        val ad = item.getFlintAd() ?: return true
        val keys = item.getAdHolder()?.brandSafetyKeys ?: return true

        // An empty group is safe.
        return precedingGroup.items.all { items -> isBrandSafe(items, ad, keys) }
    }

    /**
     * Is the item brand safe for the ad? The brand safety is taken from the keys and cached against the item id and ad.
     */
    fun isBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
        // An item without an id is always unsafe and its result is not cached.
        val itemId = item.id ?: return false
        // check the cache before locking on the item
        val cached = getCachedResult(itemId, ad)
        if (cached != null) {
            return cached
        }
        // Locking on the item stops two threads from checking the same item at once. The second
        // one rechecks the cache and reuses the first result. Different items still run in
        // parallel.
        return synchronized(item) {
            val cachedResult = getCachedResult(itemId, ad)
            if (cachedResult != null) {
                cachedResult
            } else {
                val result = checkIsBrandSafe(item, keys)
                cacheResult(itemId, ad, result)
                result
            }
        }
    }

    /**
     * Inserts the brand safety status into the cache.
     */
    @kotlin.jvm.Synchronized
    private fun cacheResult(itemId: String, ad: Ad, brandSafe: Boolean) {
        // A new map is built with plus, so a map already read by getCachedResult never changes
        // under it.
        keywordCache[itemId] =
            (keywordCache[itemId] ?: emptyMap()).plus(ad to brandSafe)
    }

    @kotlin.jvm.Synchronized
    private fun getCachedResult(itemId: String, ad: Ad): Boolean? {
        return keywordCache[itemId]?.let { map ->
            map[ad]
        }
    }

    /**
     * Checks specific items to see if they contain blacklisted keywords and/or domains.
     *
     * Items are evaluated on a large number of text attributes. See collectStringsToCheck for more context.
     */
    private fun checkIsBrandSafe(item: FeedItem, keys: BrandSafetyKeys): Boolean {
        // The tracer exists only when tracking is enabled. Every return path below stops it once.
        val tracer = if (ConfigSettingStore.getSetting().enableBrandSafetyPerformanceTracking) {
            FirebasePerformance.startTrace("checkIsBrandSafe")
        } else null

        val startTime = SystemClock.elapsedRealtime()

        // The language may be a comma list and only the first entry counts. "fr,en" gives "fr";
        // with no language, "en" is used.
        val language = item.getLanguage()
            ?.split(",")
            ?.firstOrNull() ?: "en"

        val regexForLanguage = keys.getRegexForLanguage(language)

        // Without a regex for the language, no text can fail. Only the domain check below applies.
        collectStringsToCheck(item).forEach { text ->
            val result = if (regexForLanguage != null) {
                findBrandUnsafeKeyword(text, regexForLanguage)
            } else {
                EmptySearchRequest()
            }
            if (result is KeywordSearchRequest) {
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === AppLog.main) AppLog.tag else "${AppLog.tag}: ${logger.name}",
                        "Brand unsafe keyword:  \"${result.terms}\" in item, type \"${item.getType()}\" title or id \"${item.title ?: item.id}\""
                    )
                }
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === AppLog.main) AppLog.tag else "${AppLog.tag}: ${logger.name}",
                        "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.getType()}\" title or id \"${item.title ?: item.id}\""
                    )
                }

                tracer?.apply {
                    incrementMetric("item_unsafe_content", 1)
                    stop()
                }

                return false
            }
        }

        // check for blacklisted domains or child domains
        val topDomains = keys.getDomains()
        for (topDomain in topDomains) {
            val domains = listOfNotNull(item.getSourceDomain(), item.getSourceURL())
            for (domain in domains) {
                // Suffix match, ignoring case. "news.example.com" fails when "example.com" is
                // listed. Both the source domain and the source URL are tested.
                if (domain.endsWith(topDomain, ignoreCase = true)) {
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger === AppLog.main) AppLog.tag else "${AppLog.tag}: ${logger.name}",
                            "Brand unsafe domain: $topDomain in item ${item.title}"
                        )
                    }
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger === AppLog.main) AppLog.tag else "${AppLog.tag}: ${logger.name}",
                            "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.getType()}\" title or id \"${item.title ?: item.id}\""
                        )
                    }

                    tracer?.apply {
                        incrementMetric("item_unsafe_domain", 1)
                        stop()
                    }
                    return false
                }
            }
        }
        if (logger.isEnabled) {
            Log.d(
                if (logger === AppLog.main) AppLog.tag else "${AppLog.tag}: ${logger.name}",
                "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.getType()}\" title or id \"${item.title ?: item.id}\""
            )
        }

        tracer?.apply {
            incrementMetric("item_safe", 1)
            stop()
        }
        return true
    }

    /**
     * Aggregates strings of interest from the FeedItem to be checked for
     * offensive or sensitive content.
     */
    private fun collectStringsToCheck(item: FeedItem): List<String> {
        // Topic and author titles are checked in full. The item's own text fields are cut to their
        // first 300 characters, so a keyword starting at character 301 is not found.
        val relatedTopics = item.getRelatedTopics().mapNotNull { topic -> topic.title }
        val relatedUsers = item
            .sectionLinks
            ?.filter { sectionLink -> sectionLink.feedType == "profile" }
            ?: emptyList()
        val relatedAuthors = relatedUsers.mapNotNull { user -> user.title }
        val features =
            relatedTopics
                .plus(relatedAuthors)

        val htmlFields = listOfNotNull(
            item.title,
            item.plainText,
            item.getStrippedExcerptText(),
            item.getSourceURL(),
            item.getAuthorDisplayName(),
            item.getCaptionText()
        )
        return features
            .plus(
                htmlFields.map { string -> string.take(300) }
            )
    }

    private fun findBrandUnsafeKeyword(
        input: String,
        pattern: Pattern
    ): SearchRequest {
        val matcher = pattern.matcher(input)
        // Only the first match is reported; one is enough to mark the item unsafe.
        return if (matcher.find()) {
            KeywordSearchRequest(matcher.group())
        } else {
            EmptySearchRequest()
        }
    }
}
