/*
 * Fetches section feeds from the server as a stream of FeedItem objects and applies them to
 * Section objects, either as a refresh of several sections in one request or as a load-more page
 * for one section. A response body is parsed into items, typeless and empty sidebar items are
 * dropped, a "resetUser" meta item ends the stream, and userMetadata items are consumed to update
 * the user instead of reaching a section. The remaining items go through processFeedItem, which
 * collects content items in a FetchResultState and, on the end-of-stream meta item, replaces the
 * section's items and posts the end events. Each section is marked in progress before its request
 * and cleared at end of stream or when the stream finishes, and the notifiedFetchEnd flag keeps
 * END_UPDATE and FeedEnd from being sent twice. For a refresh, the single response is published,
 * and every section subscribes to it, filtered by its id, before connect() starts the request.
 */
package flipboard.service

import android.util.Log
import app.experiments.ExperimentsManager
import extensions.SectionObserver
import extensions.fromHtml
import extensions.hasPrefix
import extensions.isNotNullOrEmpty
import extensions.subscribeIo
import extensions.subscribeIoObserveMain
import extensions.urlEncode
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.groupGalleryItems
import flipboard.io.SectionCache
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.model.invalidInvite
import flipboard.toolbox.usage.UsageEvent
import invites.InviteManager
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import retrofit2.HttpException
import app.events.DefaultObserver
import ui.CoreActionConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import app.ads2.ActivityContextHelper
import util.Logger
import app.ads2.NativeAdHelper
import util.logNonFatal
import io.reactivex.Observable
import io.reactivex.Observer

/**
 * Keeps no per-request state in fields: everything a request needs lives in local variables
 * captured by its Rx callbacks, apart from the task counter.
 */
object FeedUpdater {

    /**
     * Every debug line below is guarded by log.isEnabled and tagged with Logger.tag alone for the
     * main logger, or with "Logger.tag: name" otherwise.
     */
    private val log = Logger.getOrCreate("updateFeed")
    /**
     * Content type of the refresh request body, which carries the ids of items the client already
     * holds.
     */
    private val formMediaType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()

    /**
     * Read and advanced only through nextTaskId.
     */
    private var taskIdCounter = 1337L

    /**
     * Each read returns the current value and then increments it, and the synchronized getter
     * gives concurrent callers distinct ids; in this code the id only prefixes log lines so one
     * request's lines can be told apart.
     */
    private val nextTaskId: Long
        @Synchronized get() = taskIdCounter++

    @JvmStatic
    fun refreshSections(sectionsToUpdate: Collection<Section>, wasAutoRefresh: Boolean,
                        isNgl: Boolean, limitOverride: Int = -1,
                        coverSectionsIds: List<String>? = null, extraParams: Map<String, Any> = emptyMap(),
                        sectionObserver: SectionObserver<Section, Section.SectionMessage, Any>? = null,
                        updateFeedObserver: Observer<List<Section>>? = null,
                        activityToBindTo: FlipboardActivity? = null): Boolean {
        // Returns true only when a request was actually started. It returns false, after
        // completing updateFeedObserver without any onNext, when an automatic refresh hits
        // on-demand mobile data or when no section passes shouldUpdateSection.
        val user = FlipboardManager.instance.user
        val taskId = nextTaskId

        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId] >> REFRESH BEGIN")

        // Only automatic refreshes are skipped on on-demand mobile data; a refresh the user asked
        // for still goes ahead.
        if (wasAutoRefresh && FlipboardManager.instance.networkManager.isMobileDataOnDemand()) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId] << REFRESH END (aborted, mobile data usage set to 'on-demand')")
            updateFeedObserver?.onComplete()
            return false
        }

        // Passing false for isLoadMore means the read-only end-of-feed check does not apply, so an
        // exhausted section can still be refreshed.
        val sectionsToRefresh = sectionsToUpdate
                .filter { shouldUpdateSection(taskId, user, it, false) }

        if (sectionsToRefresh.isEmpty()) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId] << REFRESH END (no sections to refresh)")
            updateFeedObserver?.onComplete()
            return false
        }

        // The key is effectiveRemoteId, the same value the server puts in each item's sectionID,
        // which routes items to sections further down. If two sections share a key, only the later
        // one stays in the map and gets updated, while sectionsToRefresh still lists both.
        val sectionMap = sectionsToRefresh.associateBy { it.effectiveRemoteId }

        // For example, keys "a" and "b" give "a,b".
        val sectionUpdateIds = sectionMap.keys.joinToString(",")
        // The default limitOverride of -1 (or any negative value) falls back to the configured
        // initial count. An override of 0 gives limit 0, which later skips persisting, the time
        // stamp and the relogin message.
        val limit = if (limitOverride >= 0) limitOverride else initialItemCount

        // Stays null when no cover section ids are given; the transform returns each id unchanged.
        val includeSectionItems = coverSectionsIds?.joinToString(separator = ",") {
            it
        }

        // Maps item id to a held item, taken from the first limit items that have an id in each
        // section. When ids repeat across sections, the last one seen wins.
        val oldItemsMap = mutableMapOf<String, FeedItem>()
        sectionMap.values.forEach { section ->
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId]     [${section.displayTitle}] refreshing section, wasAutoRefresh: $wasAutoRefresh, limit: $limit, remote ID: ${section.effectiveRemoteId}")
            sectionObserver?.let { section.addObserver(it) }
            // setInProgress(true) makes shouldUpdateSection skip this section for any further
            // request until the flag is cleared at end of stream or in completeSectionUpdate.
            section.isIncomplete = false
            section.setInProgress(true)
            // keep track of old items so we can reuse them for their abbreviated variants later
            section.items.filter {
                // Items without an id cannot be matched against an abbreviated reply, so they are
                // not offered to the server.
                it.id != null
            }.take(limit).forEach {
                // The id is non-null here because of the filter above.
                oldItemsMap[it.id!!] = it
            }
        }

        // Each held item is sent as its id followed by its hash, read as an unsigned 32-bit value
        // so that no minus sign appears. For example, id "x" with hashCode -1 gives "x4294967295",
        // and two items give "item=x4294967295&item=y7".
        val existingItems = if (oldItemsMap.isNotEmpty()) {
            // Existing items are sent as form data: "item=<id><hash>&item=<id><hash>..."
            oldItemsMap.values.joinToString(separator = "&item=", prefix = "item=") {
                "${it.id}${it.hashCode.toLong() and 0x00000000FFFFFFFFL}"
            }.toByteArray()
        } else {
            // Without any held items the form body is empty.
            byteArrayOf()
        }
        val requestBody = existingItems.toRequestBody(formMediaType)
        // Shared by all sections of this request; it collects the user state revision or new user
        // id found in metadata and is applied once on completion.
        val updateResults = UpdateResults()
        // One request covers every section id in sectionUpdateIds.
        val updateObservable = FlipboardManager.instance.flapClient.service()
                .updateFeed(sectionUpdateIds, wasAutoRefresh, limit, includeSectionItems, isNgl, extraParams, requestBody)
        // The chain is built once and published, so nothing runs until connect() below and every
        // section subscriber sees the same parsed items. Order matters: typeless items are swapped
        // for held ones before shouldProcessItem would drop them; takeUntil passes the resetUser
        // item on and then completes; userMetadata items are then consumed and filtered out; the
        // revision is applied only on normal completion.
        val connectableObservable = ActivityContextHelper.bindToActivity(updateObservable, activityToBindTo)
                .subscribeIoObserveMain()
                .flatMap {
                    // Each response body becomes a stream of items, parsed lazily by
                    // parseFeedItems.
                    parseFeedItems(it)
                }
                .map { item ->
                    val id = item.id
                    // An item with an id but no type is an abbreviated reply for an item sent in
                    // the request body, and the full held item is used in its place.
                    if (id != null && item.type == null) {
                        val existing = oldItemsMap[id]
                        if (existing != null) {
                            // Copying sectionID makes the per-section filter route the reused item
                            // to the section named in this response.
                            existing.sectionID = item.sectionID
                            existing
                        } else {
                            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     couldn't find existing item match for abbreviated item ($id)")
                            // An unmatched typeless item passes on unchanged and is then dropped
                            // by shouldProcessItem.
                            item
                        }
                    } else {
                        item
                    }
                }
                .filter { shouldProcessItem(taskId, it) }
                .takeUntil { resetUserIfMeta(taskId, it) }
                .filter { !processUserMetadata(taskId, user, it, updateResults) }
                .doOnComplete { updateUserStateRevision(taskId, user, updateResults) }
                .doFinally {
                    // Runs once for the shared stream after completion, error or disposal, and
                    // pushes any user changes made while processing.
                    if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}] << REFRESH END (all section refreshes completed!)")
                    user.syncChanges()
                }
                .publish()

        // Counts sections still running. Each section's doFinally decrements it, and only the call
        // that reaches 0 passes updateFeedObserver on. For example, with 3 sections the counts go
        // 2, 1, 0, and only the last gives the observer the list.
        val remainingSections = AtomicInteger(sectionMap.size)
        sectionMap.forEach { (updateId, section) ->
            val currentSectionItems = section.items
            // Starts with an empty result list sized for limit, so the end-of-stream replaceItems
            // holds only what this refresh returned; load-more instead starts from the current
            // items.
            val sectionUpdateResults = FetchResultState(ArrayList(limit), true)

            // only the first emitted item marks the start of the fetch
            var first = true
            // All of these subscriptions are made in this loop before connect(), so none of them
            // misses the start of the shared stream; each one sees only items whose sectionID
            // equals its key.
            ActivityContextHelper.bindToActivity(connectableObservable, activityToBindTo)
                    .filter { it.sectionID == updateId }
                    .doOnSubscribe {
                        // false marks these events as a refresh; load-more posts the same events
                        // with true.
                        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] FETCH_TRIGGERED")
                        section.feedEvents.post(Section.FeedEmission.FeedIdle(false))
                    }
                    .doOnNext {
                        // first is captured per section, so FeedBeginning is posted once, on the
                        // section's first item; a section that gets no items gets no
                        // FeedBeginning. Clearing isReadOnly reopens the section for load-more.
                        if (first) {
                            first = false
                            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] FETCH_STARTED (itemCount=${section.items.size})")
                            section.isReadOnly = false
                            section.feedEvents.post(Section.FeedEmission.FeedBeginning(false))
                        }
                    }
                    .concatMap {
                        // Disco module items get their follower counts fetched before processing.
                        // concatMap keeps item order, so later items wait until that call
                        // finishes.
                        if (it.isDiscoMod) {
                            fetchDiscoModItems(it)
                        } else {
                            Observable.just(it)
                        }
                    }
                    .doOnNext {
                        // The relogin message is shown only on a refresh the user asked for, with
                        // a positive limit.
                        processFeedItem(taskId, user, it, section, false, !wasAutoRefresh && limit > 0, sectionUpdateResults)
                    }
                    .doOnComplete {
                        // With limit 0 the section is neither time-stamped nor persisted.
                        if (limit > 0) {
                            section.lastUpdateTime2 = System.currentTimeMillis()
                            section.persist()
                            // On a manual refresh, when the new items equal the leading part of
                            // the old list, UpdateRequested is posted. For example, old [a,b,c]
                            // and new [a,b] give take(2) = [a,b], which is equal, so the event is
                            // posted.
                            if (!wasAutoRefresh && section.items == currentSectionItems.take(section.items.size)) {
                                Section.eventBus.post(Section.SectionEvent.UpdateRequested(section))
                            }
                        }
                    }
                    .doOnError { throwable ->
                        if (!FlipboardManager.instance.networkManager.hasUsableConnection()) {
                            // Without a usable connection the failure is only logged, never
                            // reported as non-fatal.
                            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] NETWORK UNAVAILABLE (connected=${FlipboardManager.instance.networkManager.isConnected()}, paused=${FlipboardManager.instance.networkManager.isPaused()})")
                        } else {
                            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] EXCEPTION", throwable)
                            // With a connection, a failure is reported unless it is a retryable
                            // network or HTTP error and the setting is off. For example, a
                            // SocketTimeoutException with the setting off is not reported, while a
                            // parse exception is.
                            if (FlipboardSettings.get().logUpdateFeedFailuresCausedByNetworkErrors || !throwable.isRetryableError()) {
                                logNonFatal(IllegalStateException("Feed refresh failed", throwable),
                                        "wasAutoRefresh=$wasAutoRefresh" +
                                                "\nlimit=$limit" +
                                                "\nsectionId=${section.remoteId}" +
                                                "\nupdateId=$updateId" +
                                                "\nsectionUpdateIds=$sectionUpdateIds")
                            }
                        }
                        // Observers and feed events are notified on every error, and true in
                        // END_UPDATE marks a refresh.
                        section.notifyObservers(Section.SectionMessage.EXCEPTION, throwable)
                        section.notifyObservers(Section.SectionMessage.END_UPDATE, true)
                        section.feedEvents.post(Section.FeedEmission.FeedError(false, throwable))

                        // Keeps completeSectionUpdate from sending a second END_UPDATE and FeedEnd
                        // for this section.
                        sectionUpdateResults.notifiedFetchEnd = true
                    }.doFinally {
                        // This runs once for every refreshed section; updateFeedObserver gets
                        // the full section list and onComplete only when the last section ends.
                        completeSectionUpdate(section, sectionUpdateResults,
                                if (remainingSections.decrementAndGet() == 0) updateFeedObserver else null, sectionsToRefresh)
                    }.subscribe(DefaultObserver())
        }
        // Starts the single request now that every section is subscribed.
        connectableObservable.connect()

        // True only means the request was started; its outcome arrives through the observers and
        // feed events.
        return true
    }

    /**
     * Refreshes [section] (see [refreshSection]); [wasAutoRefresh] marks an automatic refresh and
     * [isNgl] asks for the NGL feed.
     */
    @JvmStatic
    fun refreshSectionWithOptions(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean): Boolean =
        refreshSection(section, wasAutoRefresh, isNgl)

    @JvmStatic
    @JvmOverloads
    fun refreshSection(section: Section,
                       wasAutoRefresh: Boolean,
                       isNgl: Boolean,
                       limitOverride: Int = -1,
                       coverSectionsIds: List<String>? = null,
                       extraParams: Map<String, Any> = emptyMap(),
                       activityToBindTo: FlipboardActivity? = null
                       ): Boolean {
        return refreshSections(listOf(section), wasAutoRefresh, isNgl, limitOverride,
                coverSectionsIds, extraParams, activityToBindTo = activityToBindTo)

    }

    /**
     * Refreshes one section's feed; [isAuto] marks an automatic refresh (skipped while mobile data
     * is on demand) and [userRefresh] is passed on as the NGL flag of [refreshSection].
     */
    @JvmStatic
    fun updateFeed(section: Section, isAuto: Boolean, userRefresh: Boolean): Boolean =
        refreshSection(section, isAuto, userRefresh)

    /**
     * Refreshes [sections] as [refreshSections] does; a null [extraParams] sends no extra
     * parameters. [updateFeedObserver] gets the refreshed sections, then completes.
     */
    @JvmStatic
    fun updateFeeds(sections: Collection<Section>, wasAutoRefresh: Boolean, isNgl: Boolean, limitOverride: Int,
                    coverSectionsIds: List<String>?, extraParams: Map<String, Any>?,
                    sectionObserver: SectionObserver<Section, Section.SectionMessage, Any>?,
                    updateFeedObserver: Observer<List<Section>>?,
                    activityToBindTo: FlipboardActivity?): Boolean =
        refreshSections(sections, wasAutoRefresh, isNgl, limitOverride, coverSectionsIds, extraParams ?: emptyMap(),
                sectionObserver, updateFeedObserver, activityToBindTo)

    /** Refreshes [section] the way [refreshSection] does, without the NGL flag. */
    @JvmStatic
    fun refreshSection(section: Section, wasAutoRefresh: Boolean): Boolean =
        refreshSection(section, wasAutoRefresh, false)

    /** Loads the next page of [section] (see [loadMoreSection]). */
    @JvmStatic
    fun loadSection(section: Section, isNgl: Boolean) = loadMoreSection(section, isNgl)

    /** Refreshes [section] (see [refreshSection]); returns whether a request was started. */
    @JvmStatic
    fun updateSection(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean): Boolean =
        refreshSection(section, wasAutoRefresh, isNgl)

    /**
     * Loads the next page of one section and returns nothing. pageKey defaults to the section's
     * nextPageKey, read at call time.
     */
    @JvmStatic
    fun loadMoreSection(section: Section, isNgl: Boolean, pageKey: String? = section.nextPageKey) {
        val taskId = nextTaskId

        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId] >> LOAD-MORE BEGIN")

        val user = FlipboardManager.instance.user
        // A blank key means there is no further page to request.
        if (pageKey.isNullOrBlank()) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId] << LOAD-MORE END (aborted, pageKey is null or blank)")
        } else if (section.isLocked) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId] << LOAD-MORE END (aborted, section refresh is required by server)")
        } else if (shouldUpdateSection(taskId, user, section, true)) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId]     [${section.displayTitle}] loading more for section, pageKey: $pageKey, remote ID: ${section.effectiveRemoteId}")
            section.isIncomplete = false
            section.setInProgress(true)

            // Page size comes from settings, read on each call.
            val limit = loadMoreItemCount
            val urlEncodedPageKey = urlEncode(pageKey)

            val updateResults = UpdateResults()
            // Starts from a copy of the current items, so the end-of-stream replaceItems keeps
            // them and appends the new page, and positionInFeed continues from the current count.
            // For example, with 20 items held, the first new item gets position 20.
            val sectionUpdateResults = FetchResultState(section.items.toMutableList(), false)

            // only the first emitted item marks the start of the fetch
            var first = true
            // Unlike a refresh, no held items are sent and typeless items are not swapped, so
            // shouldProcessItem drops any typeless item.
            FlipboardManager.instance.flapClient.service()
                    .loadMoreItems(section.effectiveRemoteId, limit, urlEncodedPageKey, isNgl)
                    .subscribeIoObserveMain()
                    .flatMap {
                        parseFeedItems(it)
                    }
                    .filter { shouldProcessItem(taskId, it) }
                    .takeUntil { resetUserIfMeta(taskId, it) }
                    .filter { !processUserMetadata(taskId, user, it, updateResults) }
                    .doOnSubscribe {
                        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] FETCH_TRIGGERED")
                        section.feedEvents.post(Section.FeedEmission.FeedIdle(true))
                    }
                    .doOnNext {
                        // Unlike a refresh, isReadOnly is not reset here.
                        if (first) {
                            first = false
                            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] FETCH_STARTED (itemCount=${section.items.size})")
                            section.feedEvents.post(Section.FeedEmission.FeedBeginning(true))
                        }
                    }
                    .doOnNext {
                        // isLoadMore is true and the relogin message is off, so a relogin action
                        // only clears the items.
                        processFeedItem(taskId, user, it, section, true, false, sectionUpdateResults)
                    }.doOnComplete {
                        // Applied only on normal completion; an error skips it.
                        updateUserStateRevision(taskId, user, updateResults)
                    }
                    .doOnError { throwable ->
                        if (!FlipboardManager.instance.networkManager.hasUsableConnection()) {
                            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] NETWORK UNAVAILABLE (connected=${FlipboardManager.instance.networkManager.isConnected()}, paused=${FlipboardManager.instance.networkManager.isPaused()})")
                        } else {
                            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] EXCEPTION", throwable)
                            if (FlipboardSettings.get().logUpdateFeedFailuresCausedByNetworkErrors || !throwable.isRetryableError()) {
                                logNonFatal(IllegalStateException("Feed load-more failed", throwable),
                                        "limit=$limit\npageKey=$urlEncodedPageKey\nsectionId=${section.remoteId}")
                            }
                        }

                        // false in END_UPDATE marks load-more.
                        section.notifyObservers(Section.SectionMessage.EXCEPTION, throwable)
                        section.notifyObservers(Section.SectionMessage.END_UPDATE, false)
                        section.feedEvents.post(Section.FeedEmission.FeedError(true, throwable))
                        sectionUpdateResults.notifiedFetchEnd = true
                    }.doFinally {
                        // Clears the section's request state whatever the outcome, so a later
                        // request is not skipped as in progress.
                        section.clearRemoteIdOverride()
                        section.setInProgress(false)
                        user.syncChanges()
                        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}] << LOAD-MORE END (section load-more completed!)")

                        // The end is notified here only if neither an end-of-stream item nor an
                        // error already did it.
                        if (!sectionUpdateResults.notifiedFetchEnd) {
                            section.notifyObservers(Section.SectionMessage.END_UPDATE, false)
                            section.feedEvents.post(Section.FeedEmission.FeedEnd(true))
                            sectionUpdateResults.notifiedFetchEnd = true
                        }
                    }.subscribe(DefaultObserver())
        } else {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId] << LOAD-MORE END (no sections to load more)")
        }
    }

    /**
     * Called from each refreshed section's doFinally. It clears the in-progress state, sends the
     * end notices if nothing else did, and, only for the last section to finish, gives
     * updateFeedObserver every section that passed the filter, including ones whose fetch failed.
     */
    private fun completeSectionUpdate(section: Section, sectionUpdateResults: FetchResultState,
                                      updateFeedObserver: Observer<List<Section>>?,
                                      sections: List<Section>) {
        section.clearRemoteIdOverride()
        section.setInProgress(false)

        if (!sectionUpdateResults.notifiedFetchEnd) {
            section.notifyObservers(Section.SectionMessage.END_UPDATE, true)
            section.feedEvents.post(Section.FeedEmission.FeedEnd(false))

            sectionUpdateResults.notifiedFetchEnd = true
        }

        updateFeedObserver?.onNext(sections)
        updateFeedObserver?.onComplete()
    }

    /**
     * The checks run in order, and the first that matches logs a reason and returns false. Only
     * the read-only load-more case also clears isIncomplete.
     */
    private fun shouldUpdateSection(taskId: Long, user: User2, section: Section, isLoadMore: Boolean): Boolean {
        if (section.isSingleItem) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId]     [${section.displayTitle}] skipping section (section is synthetically created on the client; it should never be updated)")
        } else if (section.isInProgress) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId]     [${section.displayTitle}] skipping section (another update request for this section is already in progress)")
        } else if (isLoadMore && section.isReadOnlyView) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId]     [${section.displayTitle}] skipping section (trying to load more items, but already reached end of feed)")
            section.isIncomplete = false
        } else if (FlipboardManager.instance.isConfigService(section.remoteId) && !user.isLoggedInToService(section.remoteId)) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId]     [${section.displayTitle}] skipping section (not logged in to section's service account)")
        } else {
            return true
        }
        return false
    }

    /**
     * The parser is picked by a config setting, and the iterator is created when this is called,
     * once per response. Items are read one at a time as they are emitted, and disposing the
     * subscription closes the iterator.
     */
    private fun parseFeedItems(responseBody: ResponseBody): Observable<FeedItem> {
        val itemIterator = if (configSetting.useGsonJsonReader) {
            CoreActionConfig.parseWithGson(responseBody.byteStream(), FeedItem::class.java)
        } else {
            CoreActionConfig.parse(responseBody.byteStream(), FeedItem::class.java)
        }
        return Observable.create<FeedItem> { e ->
            e.setCancellable {
                itemIterator.close()
            }
            // A NoSuchElementException from next() is logged and the loop asks hasNext() again, so
            // one bad item does not end the stream with an error.
            while (itemIterator.hasNext()) {
                try {
                    e.onNext(itemIterator.next())
                } catch (except: NoSuchElementException) {
                    if (log.isEnabled) Log.i(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "Could not parse json properly", except)
                }
            }
            e.onComplete()
        }.subscribeIo()
    }

    /**
     * Returns true for a meta item whose action is "resetUser", after resetting the user;
     * takeUntil still emits that item and then completes, so later items in the response are
     * ignored.
     */
    private fun resetUserIfMeta(taskId: Long, item: FeedItem): Boolean {
        val metaAction = item.type.hasPrefix("meta") && item.action == "resetUser"
        if (metaAction) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     resetting user")
            FlipboardManager.instance.resetUser()
        }
        return metaAction
    }

    /**
     * Returns true for every userMetadata item, even one without user data, so the filter keeps
     * these away from sections. A user with an id takes the revision and service list; a user
     * without one adopts a positive server id. Experiments are saved whenever user data is
     * present. A non-numeric revision makes Integer.parseInt throw, which ends the stream with an
     * error.
     */
    private fun processUserMetadata(taskId: Long, user: User2, item: FeedItem, updateResults: UpdateResults): Boolean {
        if (item.isType("userMetadata")) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     processing user meta data")
            val userMetadata = item.user
            if (userMetadata != null) {
                if (user.hasUserId()) {
                    userMetadata.stateRevisions?.user?.let {
                        updateResults.discoveredNewRevision = Integer.parseInt(it)
                        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     processing user meta data - discovered new user state revision")
                    }
                    user.updateServices(userMetadata.myServices)
                } else if (userMetadata.userid > 0) {
                    if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     processing user meta data - found new user ID: ${userMetadata.userid}")
                    user.updateUserId(userMetadata.userid.toString())
                    updateResults.foundNewUserId = true
                }
                ExperimentsManager.saveServerExperiments(userMetadata.experiments)
            }
            return true
        }
        return false
    }

    /**
     * @return *true* if this item should be processed
     */
    private fun shouldProcessItem(taskId: Long, item: FeedItem): Boolean {
        // A sidebar group whose item list is an empty list, not null, passes this check.
        if (item.type == null) {
            // Bail on items with no type (this may be the end-of-stream item)
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     skipping item (item has no type, may be the end-of-stream item)")
        } else if (item.isSidebar && "group" == item.sidebarType && item.items == null) {
            // Discard empty sidebar groups
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     skipping item (item is a sidebar group, but has no child items)")
        } else {
            return true
        }
        return false
    }

    /**
     * Read from settings on each access, so a changed setting applies to the next request.
     */
    private val initialItemCount: Int
        get() = FlipboardSettings.get().feedFetchInitialItemCount

    /**
     * Read on each load-more, like initialItemCount.
     */
    private val loadMoreItemCount: Int
        get() = FlipboardSettings.get().feedFetchLoadMoreItemCount

    /**
     * A found revision wins over a new user id; a revision of 0 counts as none. With only a new
     * id, the stored user state is updated, and only if one exists.
     */
    private fun updateUserStateRevision(taskId: Long, user: User2, updateResults: UpdateResults) {
        // apply a user state revision or a new user ID discovered in the feed's metadata
        if (updateResults.discoveredNewRevision != 0) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId]     checking for new user state revision")
            user.checkUserStateRevision(updateResults.discoveredNewRevision)
        } else if (updateResults.foundNewUserId && user.hasUserState()) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[$taskId]     updating to new user ID in user state")
            user.updateUserState(null)
        }
    }

    /**
     * Handles one item in three ways: meta items carry invites, section info and end of stream;
     * sidebar items go to the section's sidebar; all others are content items collected into
     * sectionUpdateResults.
     */
    private fun processFeedItem(taskId: Long, user: User2, item: FeedItem, section: Section, isLoadMore: Boolean,
                                showReloginMessage: Boolean, sectionUpdateResults: FetchResultState) {
        val type = item.type
        if (type.hasPrefix("meta")) {
            val invite = item.invite
            // An invite is recorded only when it has both a token and a target magazine.
            if (invite != null && invite.inviteToken != null && invite.magazineTarget != null) {
                InviteManager.instance.addInvite(section.remoteId, invite)
                if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] processing magazine contributor invite")
                UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
                        .submit()
            }
            val newSectionInfo = item.section
            if (newSectionInfo != null) {
                // A section invite message is recorded as a failed invite, using invalidInvite
                // with the message set, under this section's remote id.
                newSectionInfo.inviteMessage?.let { inviteMessage ->
                    InviteManager.instance.let {
                        val failedInvite = invalidInvite
                        failedInvite.inviteFailureMessage = inviteMessage
                        it.addInvite(section.remoteId, failedInvite)
                    }
                }
            }
            if (newSectionInfo != null) {
                val tocSection = section.tocSection
                // The cache is cleared when the server reports a different remote id than the TOC
                // entry holds, before syncTocSection overwrites that id.
                if (tocSection.remoteid != newSectionInfo.remoteid) {
                    SectionCache.clear(section)
                }

                // The lambda's result is syncTocSection's flag, true only when a TOC field changed
                // and the section is paginated.
                user.updateUserState {
                    syncTocSection(newSectionInfo, section, tocSection)
                }

                // Most fields are overwritten even when the server sends null; only
                // magazineVisibility keeps its old value on null.
                with(section.meta) {
                    mastheadLogoLight = newSectionInfo.mastheadLogoLight
                    mastheadLogoDark = newSectionInfo.mastheadLogoDark
                    numbered = newSectionInfo.enumerated
                    topicImage = newSectionInfo.brick
                    magazineContributorsCanInviteOthers = newSectionInfo.magazineContributorsCanInviteOthers
                    contentService = newSectionInfo.contentService
                    partnerId = newSectionInfo.partnerId
                    campaignTarget = newSectionInfo.campaignTarget
                    authorDisplayName = newSectionInfo.authorDisplayName
                    authorUsername = newSectionInfo.authorUsername
                    authorImage = newSectionInfo.authorImage
                    verifiedType = newSectionInfo.verifiedType
                    magazineTarget = newSectionInfo.magazineTarget
                    newSectionInfo.magazineVisibility?.let { magazineVisibility = it }
                    magazineBellNotificationsEnabled = newSectionInfo.magazineBellNotificationsEnabled
                    canAddToFlipboard = newSectionInfo.canAddToFlipboard
                    canShare = newSectionInfo.canShare
                    isMember = newSectionInfo.isMember
                    authorDescription = newSectionInfo.authorDescription
                    joinTarget = newSectionInfo.joinTarget
                    reason = newSectionInfo.reason
                    reasonSimple = newSectionInfo.reasonSimple
                    sponsoredAuthor = newSectionInfo.sponsoredAuthor
                    adHints = newSectionInfo.adhints
                    sourceURL = newSectionInfo.sourceURL
                    videoIcon = newSectionInfo.videoIcon
                }
                section.setStyle(newSectionInfo.noContentDisplayStyle)

                section.persist()

                if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] SECTION_METADATA_PROCESSED")

                // FeedMiddle tells listeners the section metadata has been applied.
                section.feedEvents.post(Section.FeedEmission.FeedMiddle(isLoadMore))
            }

            // The end-of-stream item. A refresh unlocks the section. A "relogin" action clears the
            // items and a "refresh" action locks the section; only without an action do the
            // collected results replace the items.
            if (item.eOS) {
                if (!isLoadMore) {
                    section.isLocked = false
                }

                val action = item.action
                if (action != null) {
                    if (action == "relogin") {
                        section.clearItems()

                        if (showReloginMessage) {
                            val message = item.message
                            section.feedEvents.post(Section.FeedEmission.FeedMessage(message?.fromHtml()))
                        }
                    } else if (action == "refresh") {
                        section.isLocked = true
                    }
                } else {
                    section.meta.noItemsText = item.noItemsText
                    section.replaceItems(sectionUpdateResults.resultItems)

                    // The section becomes read-only when the server says never load more, sets a
                    // noItemStatus other than -1, or sends a no-content style; an empty read-only
                    // section also loses its tocItem.
                    if (item.neverLoadMore || item.noItemStatus != -1 || item.section?.noContentDisplayStyle != null) {
                        section.isReadOnly = true

                        if (!section.hasItems()) {
                            section.tocItem = null
                        }
                    }
                    // markUpdated is called only for a refresh, not for load-more.
                    if (!isLoadMore) {
                        section.markUpdated(true)
                    }
                    section.persist()
                }

                // Merges the item's key-values into the matching ad unit's, only when both maps
                // exist; on a shared key the item's value wins, as Map plus keeps the right-hand
                // entry.
                section.meta.adHints?.let { adHints ->
                    NativeAdHelper.findDfpAdUnit(adHints)?.let { adUnit ->
                        adUnit.kvs?.let { currentAdKeyValues ->
                            item.kvs?.let { adUnit.kvs = currentAdKeyValues + it }
                        }
                    }
                }

                // Clearing here lets a new request start before the stream's doFinally runs.
                section.clearRemoteIdOverride()
                section.setInProgress(false)

                if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] FETCH_ENDED (EOF = ${section.isReadOnly}, neverLoadMore=${item.neverLoadMore}, noItemStatus=${item.noItemStatus}, itemCount=${section.items.size})")

                section.feedEvents.post(Section.FeedEmission.FeedEnd(isLoadMore))
                section.notifyObservers(Section.SectionMessage.END_UPDATE, !isLoadMore)

                // Stops completeSectionUpdate or load-more's doFinally from sending a second end
                // notice.
                sectionUpdateResults.notifiedFetchEnd = true
            }
        } else if (item.isSidebar) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] SIDEBAR_ITEM (type: ${item.sidebarType}, group ID: ${item.groupId})")
            // Sidebar items go to the section and are not added to the result list.
            section.applySidebarItem(item)
        } else {
            // The position is the count before adding, so the third item of a refresh gets 2; in
            // load-more it continues after the held items.
            item.positionInFeed = sectionUpdateResults.resultItems.size
            normalizeItem(item)
            sectionUpdateResults.resultItems += item

            if (log.isEnabled) {
                val itemCount = sectionUpdateResults.resultItems.size
                // "(abbrev.)" marks an item the section already holds, such as a reused held item.
                if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] ITEM #$itemCount: <${item.type}> ${item.id}${if (section.items.contains(item)) " (abbrev.)" else ""}")
                if (item.items.isNotNullOrEmpty()) {
                    item.items?.forEachIndexed { index, albumItem ->
                        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[${taskId}]     [${section.displayTitle}] ITEM #$itemCount-${index + 1}: <${albumItem.type}> ${albumItem.id}")
                    }
                }
            }

            section.feedEvents.post(Section.FeedEmission.FeedItemEmission(isLoadMore, item))
            // Once a TOC candidate is found the flag turns false and stays false for the rest of
            // this fetch.
            if (sectionUpdateResults.shouldFindNewTocItem) {
                sectionUpdateResults.shouldFindNewTocItem = !section.isTocCandidate(item)
            }
        }
    }

    /**
     * Collects the social ids of the child items' sections and asks the commentary endpoint for
     * them. Each child section takes the matching subscriber count and keeps its old count when
     * there is no match. On any error the original item is emitted unchanged, so the refresh goes
     * on.
     */
    private fun fetchDiscoModItems(item: FeedItem): Observable<FeedItem> {
        return FlipboardManager.instance.flapClient.service().commentary(item.items?.mapNotNull { it.section?.socialId }
                ?: emptyList())
                .map { result ->
                    item.items?.forEach {
                        it.section?.let { itemSection ->
                            itemSection.followers = result.items.firstOrNull {
                                (itemSection.socialId == it.id)
                            }?.subscribersCount ?: itemSection.followers
                        }
                    }
                    item
                }.onErrorReturn { item }
    }

    /**
     * Copies server section info into the TOC entry and reports whether anything changed. Null
     * title, description, image, service, user id, feed type or remote id are skipped, while
     * _private and isBlockingAuthor are always copied. The result is true only for a paginated
     * section: for example, a changed title on a non-paginated section returns false.
     */
    private fun syncTocSection(newSectionInfo: FeedSection, section: Section, tocSection: TocSection): Boolean {
        var infoUpdated = false
        val remoteId = newSectionInfo.remoteid
        if (remoteId != null) {
            infoUpdated = infoUpdated or (tocSection.remoteid != remoteId)
            tocSection.remoteid = remoteId
        }
        val isPrivate = newSectionInfo._private
        infoUpdated = infoUpdated or (tocSection._private != isPrivate)
        tocSection._private = isPrivate
        val userService = newSectionInfo.service
        if (userService != null) {
            infoUpdated = infoUpdated or (tocSection.service != userService)
            tocSection.service = userService
        }
        val isBlockingAuthor = newSectionInfo.isBlockingAuthor
        infoUpdated = infoUpdated or (tocSection.isBlockingAuthor != isBlockingAuthor)
        tocSection.isBlockingAuthor = isBlockingAuthor
        val title = newSectionInfo.title
        if (title != null) {
            infoUpdated = infoUpdated or (tocSection.title != title)
            tocSection.title = title
        }
        val description = newSectionInfo.description
        if (description != null) {
            infoUpdated = infoUpdated or (tocSection.description != description)
            tocSection.description = description
        }
        val imageUrl = newSectionInfo.image?.largestAvailableUrl
        if (imageUrl != null) {
            infoUpdated = infoUpdated or (tocSection.imageUrl != imageUrl)
            tocSection.imageUrl = imageUrl
        }
        val userId = newSectionInfo.userid
        if (userId != null) {
            infoUpdated = infoUpdated or (tocSection.userid != userId)
            tocSection.userid = userId
        }
        val feedType = newSectionInfo.feedType
        if (feedType != null) {
            infoUpdated = infoUpdated or (tocSection.feedType != feedType)
            tocSection.feedType = feedType
        }
        return infoUpdated && section.isPaginated
    }

    /**
     * Returns true if the throwable is a network error
     */
    private fun Throwable.isRetryableError(): Boolean {
        // Network-type failures, plus HTTP errors, count as retryable.
        return this is HttpException ||
                this is UnknownHostException ||
                this is SocketException ||
                this is SocketTimeoutException ||
                this is SSLException

    }

    /**
     * For a group or album, null children are dropped, storyboards get gallery grouping, and each
     * child is normalized before taking the parent's positionInFeed. Other items lose a blank
     * excerpt, so it reads as null rather than as empty text.
     */
    fun normalizeItem(item: FeedItem) {
        val items = item.items
        if (items != null && (item.isGroup || item.isAlbum)) {
            item.items = items.filterNotNull()
            if (item.isStoryBoard) {
                groupGalleryItems(item)
            }
            // Each child is normalized first and only then given the parent's position.
            item.items?.forEach { childItem ->
                normalizeItem(childItem)
                childItem.positionInFeed = item.positionInFeed
            }
        } else {
            val excerptText = item.excerptText
            if (excerptText != null && excerptText.isBlank()) {
                item.excerptText = null
            }
            // accessed for their side effects on the item
            item.plainText
            item.strippedExcerptText
        }
    }
}
