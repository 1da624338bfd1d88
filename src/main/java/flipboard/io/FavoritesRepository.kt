/*
 * Keeps the user's carousel favorites. It loads them from a local store, kept under the key
 * "favorites" with a separate stored "version" number, or from the server when that cache is
 * missing or older, and turns each FeedSection into a Section held in the in-memory favorites set.
 * Add, remove, move and opt-out calls send the stored version to the server, then either write the
 * server's reply into the store or drop the cached list and reload it through loadFavorites.
 * Updates are posted as FavoritesUpdated on the events bus. An init subscription on that same bus
 * fetches boards when an update holds a board with no root topic.
 */
package flipboard.io

import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.TimeUnit
import app.events.DefaultObserver
import app.events.MessageBus
import app.events.ValueHolder
import extensions.observeOnMain
import extensions.subscribeOnIo
import com.google.gson.reflect.TypeToken
import app.ads2.DurationFormatter
import io.reactivex.Observable

object FavoritesRepository {

    /**
     * Java callers read this as a static field; the init block below also listens on it.
     */
    @JvmField
    val events = MessageBus<FavoritesEvent>()

    /** The same bus as [events]. */
    val eventBus: MessageBus<FavoritesEvent> get() = events

    /**
     * Set only inside loadFavorites, to the number of loaded favorites with opt-outs excluded; the
     * no-token branch leaves it unchanged.
     */
    var favoriteCount: Int = 0
        private set

    /**
     * Replaced, not mutated, on every change; toSection adds to it, and only removeFavorites and
     * clearFavorites take sections out.
     */
    private var favorites: Set<Section> = setOf()

    /**
     * throttleFirst passes the first matching event and drops others for three seconds; matching
     * updates at 0 s, 1 s and 4 s fetch boards twice, at 0 s and 4 s.
     */
    init {
        // Favorited boards without a root topic trigger a throttled refresh
        events.getObservable()
            .filter { favoritesEvent ->
                favoritesEvent is FavoritesEvent.FavoritesUpdated &&
                    favoritesEvent.favoritesAndOptOuts.favorites.any { section -> section.isBoard() && section.meta.rootTopic == null }
            }
            .throttleFirst(3, TimeUnit.SECONDS)
            .doOnNext {
                // The fetch result goes to a DefaultObserver, so nothing here uses it.
                FlipboardManager.instance.flapClient.fetchBoards().subscribeOnIo().subscribe(DefaultObserver())
            }
            .subscribe()
    }

    @JvmStatic
    val cachedValues: MutableMap<String, Any?> get() = AppStorage.getStore().getAll()

    @JvmStatic
    fun loadFavorites(): Observable<FavoritesAndOptOuts> {
        // A fresh flag per call, captured by the lambdas below; it is set only when a server reply
        // was stored, so loads served from cache post no event.
        var isFromServer = false
        // Without a valid token, the call emits two empty lists and touches neither store nor
        // network.
        return if (FlipboardManager.instance.user.hasValidToken()) {
            Observable.fromCallable {
                // The TypeToken keeps the generic type for Gson, which the store read needs to
                // rebuild the FavoritesWithVersion.
                val listType = object : TypeToken<FavoritesWithVersion>() {}.type
                try {
                    val cache = AppStorage.getStore().read<FavoritesWithVersion?>("favorites", listType)
                    // Casting each entry makes a cache with entries of another type fail here
                    cache?.value?.forEach { it as FeedSection }
                    // Wrapping lets a missing cache (null) travel through fromCallable, which
                    // cannot emit null itself.
                    ValueHolder(cache)
                } catch (e: Exception) {
                    // Any read or cast failure is treated as no cache, so the chain falls through
                    // to the server request.
                    e.printStackTrace()
                    ValueHolder(null)
                }
            }.subscribeOnIo().flatMap { holder ->
                val cache = holder.value
                // The cache is used only if it has a list and its version is at least the stored
                // one. Cache version 5 against stored 5 uses the cache; against stored 6, it asks
                // the server.
                if (cache?.value != null && cache.version >= getCachedVersion()) {
                    Observable.just(cache)
                } else {
                    // Sends the stored version and the device's local time in seconds.
                    FlipboardManager.instance.flapClient.client
                        .getCarouselFavorites(getCachedVersion(), DurationFormatter.getLocalTimeInSeconds())
                        .map { response ->
                            FavoritesWithVersion(response.results, response.optOut?.feedSections, response.version)
                        }
                        .doOnNext {
                            // A reply with null results is neither stored nor versioned, and it
                            // posts no event.
                            if (it.value != null) {
                                AppStorage.getStore().put("favorites", it)
                                setCachedVersion(it.version)
                                isFromServer = true
                            }
                        }
                        .onErrorReturn { cache ?: FavoritesWithVersion(emptyList(), emptyList(), getCachedVersion()) }
                }
            }.observeOnMain().map { favoritesWithVersion ->
                val sections = favoritesWithVersion?.value?.map { toSection(it) } ?: emptyList()
                // Opt-outs go through the same toSection, so they enter the in-memory set as well,
                // but they are not marked as favorites below.
                val optOuts = favoritesWithVersion?.optOut?.map { toSection(it) } ?: emptyList()
                favoriteCount = sections.size
                sections.forEach { it.isFavorite = true }
                FavoritesAndOptOuts(sections, optOuts)
            }.doOnNext {
                if (isFromServer) {
                    events.post(FavoritesEvent.FavoritesUpdated(it))
                }
            }
        } else {
            Observable.just(FavoritesAndOptOuts(emptyList(), emptyList()))
        }
    }

    @JvmStatic
    fun getCachedVersion(): Int {
        // A version that was never stored reads as 0.
        val version = AppStorage.getStore().get("version", Integer.TYPE)
        return version ?: 0
    }

    @JvmStatic
    fun setCachedVersion(value: Int) {
        AppStorage.getStore().put("version", value)
    }

    /**
     * Only failed replies are handled here. If the reply carries a favorites list, that list and
     * its version are stored before the throw, so the next load can use them. The throw errors the
     * stream and skips the reload; success drops the cached list and reloads.
     */
    private fun handleAddResult(source: Observable<AddFavoritesResponse>): Observable<FavoritesAndOptOuts> =
        source.subscribeOnIo().doOnNext { response ->
            if (!response.success) {
                val favoritesResponse = response.favorites
                if (favoritesResponse != null) {
                    AppStorage.getStore().put(
                        "favorites",
                        FavoritesWithVersion(
                            favoritesResponse.results,
                            favoritesResponse.optOut?.feedSections,
                            favoritesResponse.version
                        )
                    )
                    setCachedVersion(favoritesResponse.version)
                }
                // A reply flagged maxReached raises InvalidStateException; any other failure
                // raises IllegalStateException.
                throw if (response.maxReached) {
                    InvalidStateException("Add favorites failed. Home Carousel limit reached!")
                } else {
                    IllegalStateException("Add favorites failed.")
                }
            }
        }.flatMap { clearAndRefreshFavorites() }

    /**
     * Passes the reply on unchanged. With non-null results, it stores the list and version, then
     * reloads. That reload finds a cache whose version equals the stored one, so isFromServer
     * stays false, and the explicit post here is what notifies listeners.
     */
    private fun storeFavoritesResponse(source: Observable<FavoritesResponse>): Observable<FavoritesResponse> =
        source.doOnNext { response ->
            if (response.results != null) {
                AppStorage.getStore().put(
                    "favorites",
                    FavoritesWithVersion(response.results, response.optOut?.feedSections, response.version)
                )
                setCachedVersion(response.version)
                loadFavorites().doOnNext {
                    events.post(FavoritesEvent.FavoritesUpdated(it))
                }.subscribe(DefaultObserver())
            }
        }

    /**
     * Track analytic event for favorite/unfavorite event of the given section
     */
    private fun trackSectionEvent(
        section: Section,
        eventAction: UsageEvent.EventAction,
        navFrom: String,
    ) {
        val event = UsageEvent.create(eventAction, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.type, section.feedType)
            // ad_id is set only when itemCount is positive.
            if (section.itemCount > 0) {
                set(UsageEvent.CommonEventData.ad_id, section.itemCount)
            }
            set(UsageEvent.CommonEventData.ad_type, section.pagingCursor)
            set(UsageEvent.CommonEventData.referring_section_id, section.referrer)
        }
        event.submit()
    }

    @JvmStatic
    fun getFavoritesRange(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> {
        // Sends the stored version with both indices, then drops the cached list and reloads
        // whatever the reply says.
        return FlipboardManager.instance.flapClient.client.moveCarouselFavorite(getCachedVersion(), fromIndex, toIndex)
            .subscribeOnIo().flatMap { clearAndRefreshFavorites() }
    }

    /**
     * Moves the favorite at [fromIndex] to [toIndex] (indices among the reorderable favorites) on
     * the server, then reloads the list.
     */
    @JvmStatic
    fun moveFavorite(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> = getFavoritesRange(fromIndex, toIndex)

    private fun toSection(feedSection: FeedSection): Section {
        // todayFeed is preferred when non-empty; a null or "" todayFeed falls back to remoteid.
        val feedSectionId = if (feedSection.todayFeed.isNullOrEmpty()) feedSection.remoteid else feedSection.todayFeed
        // Lookup order: the user's own sections, then the in-memory favorites, then a new Section
        // built from that id. Reused sections are updated in place by the steps below.
        val section =
            FlipboardManager.instance.user.getSectionById(feedSectionId)
                ?: favorites.firstOrNull { it.remoteId == feedSectionId }
                ?: Section(
                    TocSection(
                        feedSectionId
                    )
                )
        // Keeps remoteid even when the id came from todayFeed. Removal and opt-out requests send
        // this key, while add requests send remoteId.
        section.favoriteKey = feedSection.remoteid
        val targetSection = section.tocSection
        with(targetSection) {
            feedType = feedSection.feedType
            _private = feedSection._private
            service = feedSection.service
            title = feedSection.title
            description = feedSection.description
            image = feedSection.image
            boardId = feedSection.boardId
            // Null subsections become an empty list.
            subsections = feedSection.subsections ?: listOf()
            rootTopic = feedSection.rootTopic
            version = feedSection.version
            todayFeed = !feedSection.todayFeed.isNullOrEmpty()
        }

        with(section.meta) {
            mastheadLogoLight = feedSection.mastheadLogoLight
            mastheadLogoDark = feedSection.mastheadLogoDark
            dynamicFeed = feedSection.dynamicFeed
            mastHeadAvatarLight = feedSection.mastheadAvatarImageLight
        }
        // Plus returns a new set; re-adding a section already in the set leaves the set as it was.
        favorites = favorites.plus(section)
        return section
    }

    /** The favorites held in memory, as their table-of-contents entries. */
    fun favorites(): List<TocSection> = favorites.map { it.tocSection }

    /**
     * Counts favorites whose meta.dynamicFeed is false.
     */
    fun countNonDynamicFeeds(): Int = favorites.count { !it.meta.dynamicFeed }

    fun containsSection(section: Section): Boolean = favorites.any { it.isSameSection(section) }

    fun containsRemoteId(remoteId: String): Boolean = favorites.any { it.remoteId == remoteId }

    fun optOutFavorite(section: Section): Observable<FavoritesResponse> {
        val flapClient = FlipboardManager.instance.flapClient
        // Sends only the favorite key, with no version, and stores the reply through
        // storeFavoritesResponse.
        return flapClient.client.optOutCarouselFavorites(listOf(section.favoriteKey)).subscribeOnIo()
            .let(FavoritesRepository::storeFavoritesResponse)
    }

    fun removeFavorite(sectionToRemove: Section, navFrom: String): Observable<FavoritesAndOptOuts> {
        return removeFavorites(listOf(sectionToRemove), navFrom)
    }

    fun removeFavorites(sectionsToRemove: List<Section>, navFrom: String): Observable<FavoritesAndOptOuts> {
        // Tracking runs before the request, so events are submitted even if the removal then
        // fails.
        sectionsToRemove.forEach {
            trackSectionEvent(it, UsageEvent.EventAction.unfavorite, navFrom)
        }
        return FlipboardManager.instance.flapClient.client
            .removeCarouselFavorites(getCachedVersion(), sectionsToRemove.map { it.favoriteKey }).subscribeOnIo()
            .doOnNext { result ->
                if (result.success) {
                    // Sections leave the in-memory set only on success; the reload after this runs
                    // either way.
                    favorites = favorites.minus(sectionsToRemove)
                }
            }.flatMap { clearAndRefreshFavorites() }
    }

    fun requestFavoriteStatus(section: Section): Observable<FavoritesResponse> {
        // Sends the favorite key and stores the reply the same way as optOutFavorite.
        return FlipboardManager.instance.flapClient.client.optOutAddedCarouselFavorites(listOf(section.favoriteKey))
            .subscribeOnIo()
            .let(FavoritesRepository::storeFavoritesResponse)
    }

    fun addFavorites(sectionsToAdd: List<Section>, originalNavFrom: String): Observable<FavoritesAndOptOuts> {
        sectionsToAdd.forEach { sectionToAdd ->
            val navFrom = if (sectionToAdd.isSyncing) "branch_deep_link" else originalNavFrom
            trackSectionEvent(sectionToAdd, UsageEvent.EventAction.favorite, navFrom)
        }

        // Adds send remoteId values; removals use favoriteKey.
        val source = FlipboardManager.instance.flapClient.client
            .addCarouselFavorites(getCachedVersion(), sectionsToAdd.map { it.remoteId })
        return handleAddResult(source)
    }

    fun syncFavorites() {
        // Without a valid token, nothing is requested.
        if (!FlipboardManager.instance.user.hasValidToken()) {
            return
        }
        // The fetched reply is stored and posted through storeFavoritesResponse; errors end in the
        // DefaultObserver.
        FlipboardManager.instance.flapClient.client
            .getCarouselFavorites(getCachedVersion(), DurationFormatter.getLocalTimeInSeconds()).subscribeOnIo()
            .let(FavoritesRepository::storeFavoritesResponse).subscribe(DefaultObserver())
    }

    @JvmStatic
    fun getSectionsForService(service: String): List<Section> = favorites.filter { it.serviceName == service }

    fun getSectionsForRootTopic(rootTopicId: String): List<Section> {
        return favorites.filter { section ->
            when {
                // Topics match on their own remote id and boards on their meta.rootTopic; any
                // other section never matches.
                section.isTopic() -> Section.isSameSectionId(rootTopicId, section.remoteId)
                section.isBoard() -> {
                    val boardRoot = section.meta.rootTopic
                    boardRoot != null && Section.isSameSectionId(rootTopicId, boardRoot)
                }
                else -> false
            }
        }
    }

    @JvmStatic
    fun clearFavorites() {
        // Clears the whole store, "version" included, so getCachedVersion returns 0 afterwards;
        // favoriteCount is left as it was.
        AppStorage.getStore().clear()
        favorites = emptySet()
    }

    private fun clearAndRefreshFavorites(): Observable<FavoritesAndOptOuts> {
        // Only the list is removed and the version stays, so the next load misses the cache and
        // asks the server with that version.
        AppStorage.getStore().remove("favorites")
        return loadFavorites()
    }

    @JvmStatic
    fun findSectionById(sectionId: String): Section? =
        favorites.find { it.matchesRemoteId(sectionId) }

    fun refreshFavorites() {
        // A fire-and-forget reload; an event is posted only if the server returns a list.
        clearAndRefreshFavorites().subscribe(DefaultObserver())
    }

    @JvmStatic
    fun addFavorite(sectionToAdd: Section, from: String): Observable<FavoritesAndOptOuts> {
        trackSectionEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)
        // Sends a single section with its title and image, and goes through the same failure and
        // reload handling as addFavorites.
        val source: Observable<AddFavoritesResponse> = FlipboardManager.instance.flapClient.client.addCarouselSection(
            getCachedVersion(),
            sectionToAdd.remoteId,
            sectionToAdd.displayTitle,
            sectionToAdd.image
        )
        return handleAddResult(source)
    }

    sealed class FavoritesEvent {
        class FavoritesUpdated(val favoritesAndOptOuts: FavoritesAndOptOuts) : FavoritesEvent() {
            /** The same lists as [favoritesAndOptOuts]. */
            val favorites: FavoritesAndOptOuts get() = favoritesAndOptOuts
        }
    }
}
