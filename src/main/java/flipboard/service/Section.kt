/*
 * Holds one feed's client-side state around a TocSection entry: its loaded items, cover and toc
 * items, sidebar groups, pin and progress flags, and a Meta object of stored settings whose
 * setters flag real changes. Items enter through replaceItems, whether from constructors,
 * SectionManager loads or callers. replaceItems caches each item, recomputes the cover and author
 * uniformity, and records a pinned item. observeFeed wraps that load in a begin, middle, items,
 * end emission stream and may start SectionRefresher. Changes go out as SectionMessage values to
 * ObservableItem observers and as SectionEvents on the shared companion eventBus. saveAndSync
 * writes meta only while Meta.modified is set, and writes items only after markUpdated(true).
 */
package flipboard.service

import android.text.TextUtils
import android.util.Log
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import core.R
import events.Holder
import events.IdentityFunction
import app.events.MessageBus
import rx.SimpleObserver
import app.experiments.RemoteConfigFlags
import features.FeedFlags
import flipboard.gui.section.AvatarDrawables
import flipboard.io.SectionManager
import flipboard.model.AdHints
import flipboard.model.AdMetricValues
import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.NglFeedConfig
import flipboard.model.Note
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.UserService
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.model.toValidItem
import util.Logger
import util.bindTo
import helpers.isPremium
import json.JsonSerializer
import ui.ModelBase
import java.util.concurrent.atomic.AtomicBoolean
import util.ObservableItem
import util.UrlUtil
import app.extensions.observeOnMainThread
import ext.subscribeOnBackground
import extensions.subscribeOnIo
import io.reactivex.Observable

/**
 * The section's identity is the TocSection passed in. Each secondary constructor builds one, then
 * fills its title, image, service and privacy fields.
 */
class Section(val tocSection: TocSection) : ObservableItem<Section, Section.SectionMessage, Any>(), SectionLike {
    /**
     * The slot of the section in the user's list. fromDescriptor restores it from the stored "pos"
     * value, and toString prints it.
     */
    var position: Int = 0

    /**
     * Set by refreshCoverState to the first well-formed section cover item and by
     * promoteCoverItem. Only reset clears it, so a list without a cover item keeps the previous
     * cover.
     */
    var coverItem: FeedItem? = null
        private set

    private var pendingCoverItem: FeedItem? = null

    /**
     * Read through isIncomplete, which also reports true while tocItem is null. setIncomplete and
     * the isIncomplete setter both write it.
     */
    private var incomplete = false

    /**
     * Together with isReadOnly, this makes canRefresh false.
     */
    var isLocked: Boolean = false

    /**
     * Set by the constructors that wrap given items, and cleared when getItemsAsync2 installs
     * stored items. While true, canRefresh and hasActions are false.
     */
    var isReadOnly: Boolean = false

    /**
     * Set only by the constructors that wrap given items. observeFeed never starts a refresh for
     * such sections, and both canFollow overloads reject them.
     */
    var isSingleItem: Boolean = false
        private set

    var isPaginated: Boolean = false

    var isNewestFirst: Boolean = false

    /**
     * Recomputed by refreshCoverState on every replaceItems. It is true when each item's primary
     * item has the same non-null author username, and it is also true for an empty list.
     */
    var isAuthorsUniform: Boolean = false
        private set

    /**
     * Set by markUpdated. saveAndSync writes the items through SectionManager only while this is
     * true and then clears it; saveItemsQuietly clears it as well.
     */
    private var needsSync = false

    /**
     * Null until loadContributors gets a successful response. removeContributorById prunes it
     * after a successful removal.
     */
    var contributors: MutableList<Commentary>? = null

    /** The id of the item pinned to the top of this section; each change is posted on [eventBus]. */
    var pinnedItemId: String? = null
        /**
         * The JVM name keeps the generated setter apart from the explicit setPinnedItemId function
         * below; both would otherwise compile to the same signature.
         */
        @JvmName("assignPinnedItemId")
        set(value) {
            field = value
            // The event is posted even when the value is unchanged. Setting null on an
            // already-null pin therefore still reaches observePinnedState and observePinnedItem
            // subscribers.
            eventBus.post(SectionEvent.PinnedItemChanged(this, value))
        }

    /**
     * Exposed as the SectionLike id and restored from the stored "id" value. Any non-zero value
     * also makes isFollowingAuthor true.
     */
    var localId: Int = 0

    /**
     * Marked transient, so serializers that skip transient fields leave it out.
     */
    @Transient
    var isSynced: Boolean = false

    /**
     * markUpdated sets it to the current time. It is separate from lastUpdateTime, which lives in
     * meta and is saved with it.
     */
    private var lastUpdateTimeMillis: Long = 0L

    /** When the feed was last fetched (ms since the epoch); 0 makes it count as stale. */
    var lastUpdateTime2: Long
        get() = lastUpdateTimeMillis
        /**
         * Renamed on the JVM because the explicit setLastUpdateTime2 function below would clash
         * with the generated setter.
         */
        @JvmName("assignLastUpdateTime2") set(value) {
            lastUpdateTimeMillis = value
        }

    /** Sets [lastUpdateTime2]. */
    fun setLastUpdateTime2(time: Long) {
        lastUpdateTimeMillis = time
    }

    /**
     * Compared by matchesStyle. The value "privateProfile" makes canFollow(User2) false and makes
     * shouldHideProfile true for a profile of the "flipboard" service.
     */
    private var style: String? = null

    /**
     * Only effectiveRemoteId reads it. remoteId and every id comparison keep using the TocSection
     * value.
     */
    private var remoteIdOverride: String? = null

    var itemCount: Int = 0

    /**
     * isEOF reports true while this is null.
     */
    var pagingCursor: String? = null

    var referrer: String? = null

    var adMetrics: AdMetricValues? = null

    var extras: Map<String, Any>? = null

    /** Sets [itemCount], which holds the id of the ad that referred the user here. */
    @JvmName("applyItemCount")
    fun setItemCount(referringAdId: Int) {
        itemCount = referringAdId
    }

    /** Sets [pagingCursor], which holds the type of the ad that referred the user here. */
    @JvmName("applyPagingCursor")
    fun setPagingCursor(cursor: String?) {
        pagingCursor = cursor
    }

    @JvmName("applyReferrer")
    fun setReferrer(referringSectionId: String?) {
        referrer = referringSectionId
    }

    @JvmName("applyAdMetrics")
    fun setAdMetrics(metrics: AdMetricValues?) {
        adMetrics = metrics
    }

    /** Sets the extra usage fields sent with this section's events; null values are left out. */
    @JvmName("applyExtras")
    fun setExtras(additionalUsage: Map<String, Any?>?) {
        // A LinkedHashMap keeps the caller's key order. For example, {a=1, b=null, c=2} becomes
        // {a=1, c=2}, and a null map leaves extras null.
        extras = additionalUsage?.let { usage ->
            LinkedHashMap<String, Any>().apply { usage.forEach { (key, value) -> if (value != null) put(key, value) } }
        }
    }

    /**
     * Changed only through setSyncing. It has no link to the transient isSynced flag.
     */
    private var syncing = false

    /** True while a sync of this section is running (see [setSyncing]). */
    val isSyncing: Boolean
        get() = syncing

    /** Set when the section is one of the user's favorites. */
    var isFavorite: Boolean = false

    /**
     * Null until favoriteKey is assigned. From then on the getter stops following remoteId.
     */
    private var favoriteKeyOverride: String? = null

    /** The id the favorites service knows this section by; the remote id unless set apart. */
    var favoriteKey: String
        get() = favoriteKeyOverride ?: remoteId
        set(value) {
            favoriteKeyOverride = value
        }

    /** The image URL shown for the section. */
    val image: String?
        get() = tocSection.imageUrl

    var lastRefreshToken: String? = null

    /**
     * After a group is assigned, the field holds its first child instead.
     */
    var tocItem: FeedItem? = null
        set(value) {
            field = value
            // a group is represented by its first item
            if (value != null && value.isGroup) {
                // Example: a group g with children [a, b] stores a. A group whose children are
                // null or empty stores g itself.
                val firstItem = value.items?.firstOrNull()
                if (firstItem != null) {
                    field = firstItem
                }
            }
        }

    /**
     * Collects each non-ad item the section held before replaceItems swapped it out. findTocItem
     * searches it after items, so ids from earlier lists still resolve. It is only ever replaced
     * by a larger union, so it keeps growing and reset does not empty it.
     */
    private var uniqueItems: Set<FeedItem> = emptySet()

    /**
     * isFollowable combines this with a fixed exclusion of the likes feed.
     */
    private var followable = true

    /**
     * A bus belonging to this section, unlike the companion eventBus. itemEventBus wraps the same
     * instance.
     */
    val feedEvents: MessageBus<FeedEmission> = MessageBus()

    /** [feedEvents] under the names the list screens (search, notifications, sub-section pages) use. */
    val itemEventBus: SectionItemEventBus = SectionItemEventBus(feedEvents)

    /**
     * Starts as an empty list rather than null. sidebarGroupsAsync treats null and empty the same
     * way and loads stored groups in both cases.
     */
    var sidebarGroups: List<SidebarGroup>? = ArrayList<SidebarGroup>(4)
        private set

    /** The sidebar groups the last update of the feed brought (tabs, related magazines...); the same as [sidebarGroups]. */
    val sidebarGroups2: List<SidebarGroup>?
        get() = sidebarGroups

    /**
     * Loaded on first access from SectionManager; when nothing is stored, a default Meta is used.
     * Constructors that write meta trigger this load during construction.
     */
    val meta: Meta by lazy { SectionManager.loadMeta(this) ?: Meta() }

    /**
     * Only replaceItems assigns it. That keeps the cover state, the item cache and the pinned id
     * in step with the list.
     */
    var items: List<FeedItem> = emptyList()
        private set

    /**
     * Every replaceItems empties it.
     */
    val pendingItems: MutableList<FeedItem> = ArrayList()

    /**
     * Atomic so that setInProgress can swap and compare in one step and notify only on a real
     * change.
     */
    private val inProgress = AtomicBoolean()

    private var extraItems: List<Any> = emptyList()

    /**
     * Runs before any secondary constructor body. Every section therefore starts with its remote
     * id as service when the TocSection has none, and most secondary constructors then overwrite
     * it.
     */
    init {
        if (tocSection.service == null) {
            tocSection.service = tocSection.remoteid
        }
    }

    /**
     * Holds "group" sidebar items that arrived before a matching group existed. applySidebarItem
     * retries them on "EOS" and then empties the list.
     */
    private val pendingGroups: MutableList<FeedItem> = ArrayList()

    /**
     * A null service falls back to "flipboard", and title is copied from sectionTitle so both hold
     * the same text.
     */
    constructor(
        sectionId: String,
        feedType: String?,
        sectionTitle: String?,
        service: String?,
        image: String?,
        _private: Boolean
    ) : this(TocSection(sectionId, feedType)) {
        tocSection.sectionTitle = sectionTitle
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = image
        tocSection._private = _private
        tocSection.service = service ?: "flipboard"
    }

    /**
     * The search result's remote id goes through toString, so a non-string id still yields a key.
     */
    constructor(item: SearchResultItem) : this(
        TocSection(item.remoteid.toString(), item.feedType)
    ) {
        tocSection.title = item.title
        tocSection.sectionTitle = item.title
        tocSection.imageUrl = item.imageURL
        tocSection.service = item.service
    }

    /**
     * Only a ConfigSection supplies a feed type; other drawer items get null. sectionTitle falls
     * back to title.
     */
    constructor(item: ContentDrawerListItemSection) : this(
        TocSection(
            item.remoteid.toString(),
            if (item is ConfigSection) item.feedType else null
        )
    ) {
        tocSection.title = item.title
        tocSection.sectionTitle = if (item.sectionTitle != null) item.sectionTitle else tocSection.title
        tocSection.imageUrl = item.imageURL
        tocSection._private = item._private
        // Touching meta here forces its lazy load during construction. A changed enumerated value
        // also marks meta modified.
        meta.numbered = item.enumerated
        tocSection.service = if (item.service != null) item.service else "flipboard"
    }

    /**
     * Also copies the follow-author flag and the owner id that isFollowingAuthor and isOwnerId
     * read. canAddToFlipboard is written into meta.
     */
    constructor(link: FeedSectionLink) : this(
        TocSection(link.remoteid, link.feedType)
    ) {
        tocSection.title = link.title
        tocSection.sectionTitle = tocSection.title
        tocSection.imageUrl = link.image?.mediumURL
        tocSection._private = link._private
        tocSection.isFollowingAuthor = link.isFollowingAuthor
        tocSection.userid = link.userID
        tocSection.service = link.service
        meta.canAddToFlipboard = link.canAddToFlipboard
    }

    constructor(topicInfo: TopicInfo) : this(
        TocSection(topicInfo.remoteid, topicInfo.feedType)
    ) {
        tocSection.title = topicInfo.title
        tocSection.sectionTitle = tocSection.title
        tocSection.service = topicInfo.service
    }

    /**
     * The caller supplies the already translated title, which becomes both title and sectionTitle.
     */
    constructor(frs: FirstRunSection, translatedTitle: String?) : this(
        TocSection(frs.remoteid, frs.feedType)
    ) {
        tocSection.title = translatedTitle
        tocSection.sectionTitle = tocSection.title
        tocSection.imageUrl = frs.imageURL
        tocSection.service = "flipboard"
        tocSection._private = false
    }

    /**
     * The service name doubles as the remote id. The title comes from the configured service's
     * name, and the section is always private.
     */
    constructor(us: UserService) : this(TocSection(us.service ?: "")) {
        tocSection.service = us.service
        tocSection.sectionTitle = FlipboardManager.instance.getConfigService(us.service).name
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = us.profileImageUrl
        tocSection._private = true
    }

    /**
     * The remote id prefers the profile section id, then the user service name, then the account's
     * own service. The feed type is "profile" only for a "flipboard" user service, and both
     * branches mark the section private.
     */
    constructor(account: Account) : this(
        TocSection(
            account.userService?.profileSection?.remoteid ?: account.userService?.service ?: account.service ?: "",
            if (account.userService?.service == "flipboard") "profile" else null
        )
    ) {
        val us: UserService? = account.userService
        if (us != null) {
            tocSection.service = us.service
            tocSection.title = account.name
            tocSection.imageUrl = us.profileImageUrl
            tocSection._private = true
            meta.sourceURL = us.profileSection?.sourceURL
        } else {
            tocSection.service = account.service
            tocSection.title = account.name
            tocSection.imageUrl = account.iconUrl
            tocSection._private = true
        }
    }

    /**
     * Wraps one item as a read-only single-item section keyed by the item id; a null id throws
     * NullPointerException. replaceItems runs before the flags are set, so the cover and pin state
     * come from that one item.
     */
    constructor(item: FeedItem) : this(
        item.id!!,
        item.feedType,
        null,
        item.service,
        null,
        true
    ) {
        replaceItems(mutableListOf(item))
        isReadOnly = true
        isSingleItem = true
    }

    /**
     * Builds a read-only section from a group item's children, using the primary item's largest
     * author image as the section image. The children list is copied, so later changes to the
     * group do not affect the section.
     */
    constructor(item: FeedItem, primaryItem: FeedItem) : this(
        item.id!!,
        item.feedType,
        item.title,
        item.service,
        primaryItem.authorImage?.largestAvailableUrl,
        false
    ) {
        replaceItems(item.items?.let { ArrayList(it) } ?: emptyList())
        // Example: children [a(url=null), b(url=x)] under a group with url g end as [a(url=g),
        // b(url=x)]. The children objects themselves are changed.
        for (current in items.filter { it.sourceURL == null }) {
            current.sourceURL = item.sourceURL
        }
        isReadOnly = true
        isSingleItem = true
    }

    /**
     * Read-only section over a prepared list. A null sidebar keeps the initial empty group list.
     */
    constructor(
        sectionId: String,
        feedType: String?,
        sectionTitle: String,
        items: List<FeedItem>,
        sidebar: List<SidebarGroup>?
    ) : this(sectionId, feedType, sectionTitle, null, null, false) {
        replaceItems(items)
        isReadOnly = true
        isSingleItem = true
        if (sidebar != null) {
            sidebarGroups = sidebar
        }
    }

    /**
     * The cover stories section always shows the localized resource string. Other sections use
     * title, falling back to sectionTitle only when title is null, so an empty title is kept.
     */
    val displayTitle: String?
        get() {
            val t: String?
            if (isCoverStoriesSection) {
                t = FlipboardManager.instance.resources2.getString(R.string.cover_stories_section_title)
            } else {
                t = tocSection.title
                if (t == null) {
                    return tocSection.sectionTitle
                }
            }
            return t
        }

    /** The title shown for this section, same as [displayTitle]. */
    val title: String?
        get() = displayTitle

    /**
     * Reports localId, so a section that has not been given a local id reports 0.
     */
    override val id: Int
        get() = localId

    /**
     * Every section returns this same constant.
     */
    override val sectionKey: String
        get() = "sections"

    /**
     * Returns the in-memory list at once when it has items. Otherwise it loads stored items,
     * installs them via replaceItems and clears isReadOnly as side effects of the emission. An
     * empty stored result is installed too, so the next call loads again.
     */
    fun getItemsAsync2(): Observable<List<FeedItem>> {
        if (items.isNotEmpty()) {
            return Observable.just<List<FeedItem>>(items)
        } else {
            return SectionManager.loadItemsAsync(this).doOnNext { loadedItems: List<FeedItem> ->
                replaceItems(loadedItems)
                isReadOnly = false
            }
        }
    }

    /**
     * Synchronous counterpart of getItemsAsync2: it calls SectionManager.loadItems on the caller's
     * thread only when the list is empty. It picks a toc item if none is set, and unlike
     * getItemsAsync2 it leaves isReadOnly alone.
     */
    fun getItemsOrFetch(): List<FeedItem> {
        if (items.isEmpty()) {
            replaceItems(SectionManager.loadItems(this))
            if (tocItem == null) {
                refreshTocItem()
            }
        }
        return items
    }

    /** Makes sure the section's stored items are loaded (see [getItemsOrFetch]) before they are read. */
    fun prepare() {
        getItemsOrFetch()
    }

    /** The section's stored settings and state ([meta]), under the name the widgets read. */
    val settings: Meta
        get() = meta

    fun hasItems(): Boolean {
        return items.isNotEmpty()
    }

    /**
     * Order matters. The outgoing items go into uniqueItems first so findTocItem can still reach
     * them, then the new items enter FeedItemCache before the swap and the cover recompute. A
     * pinned item in the new list updates pinnedItemId; when none is pinned, the old pin stays.
     */
    fun replaceItems(items: List<FeedItem>) {
        addUniqueItems(this.items)
        for (item in items) FeedItemCache.putItem(this, item)
        this.items = items
        refreshCoverState()
        pendingItems.clear()
        val pinnedItem: FeedItem? = items.firstOrNull { item2 -> item2.pinned }
        if (pinnedItem != null) {
            setPinnedItemId(pinnedItem.id)
        }
    }

    /**
     * Synchronized on the section because the set is replaced rather than changed in place, and
     * two unsynchronized calls could each drop the other's additions.
     */
    @Synchronized
    fun addUniqueItems(addItems: List<FeedItem>) {
        if (addItems.isNotEmpty()) {
            // ad items are not kept
            val deDupedItems = addItems.filter { item -> item.adHolder?.ad == null }
            // The set union drops items equal to ones already held.
            uniqueItems = uniqueItems + deDupedItems
        }
    }

    /**
     * Picks the first well-formed section cover as coverItem and checks that all primary items
     * share one author. The first non-null author is remembered, and any later item with a null or
     * different author ends the loop with isAuthorsUniform false. Example: [ann, ann, bob] gives
     * false at bob. A first item with no author gives false at once, because lastAuthorName is
     * still null.
     */
    private fun refreshCoverState() {
        isAuthorsUniform = true
        var firstCoverItem: FeedItem? = null
        var lastAuthorName: String? = null
        for (item in items) {
            if (item.isSectionCover && item.isWellFormedSafe && firstCoverItem == null) {
                firstCoverItem = item
            }
            val originalItem: FeedItem = item.primaryItem
            if (lastAuthorName == null && originalItem.authorUsername != null) {
                lastAuthorName = originalItem.authorUsername
                continue
            }
            if (originalItem.authorUsername == null || lastAuthorName != originalItem.authorUsername) {
                isAuthorsUniform = false
                break
            }
        }
        // Without a cover candidate, the previous coverItem is kept.
        if (firstCoverItem != null) {
            coverItem = firstCoverItem
        }
    }

    /**
     * Reads true while no toc item has been picked, whatever the flag holds. observeFeed relies on
     * this to start a refresh.
     */
    var isIncomplete: Boolean
        get() = incomplete || tocItem == null
        /**
         * Renamed because the explicit setIncomplete function would clash with this setter.
         */
        @JvmName("markIncomplete")
        set(value) {
            incomplete = value
        }

    /**
     * Exact match on the prefixed id, so the form without "auth/" does not count here.
     */
    val isCoverStoriesSection: Boolean
        get() = "auth/flipboard/coverstories" == tocSection.remoteid

    /** Whether this is the cover stories feed; the same as [isCoverStoriesSection]. */
    val isCoverStories: Boolean
        get() = isCoverStoriesSection

    fun isCoverStoriesFeed(): Boolean {
        return isCoverStoriesSection
    }

    /** The same as [isSpecialFeed], by the name the item toolbars use. */
    fun isSpecialKind(): Boolean = isSpecialFeed

    /**
     * A remote feature flag can force it on. Otherwise bundles, video feeds, sections for which
     * isPremium() holds and sections listed in an NGL feed config qualify, and observeFeed passes
     * the result to SectionRefresher.refresh.
     */
    val isSpecialFeed: Boolean
        get() = FeedFlags.forceSpecialFeed() || isBundle() || isVideoFeed || isPremium() || nglFeedConfig() != null

    /**
     * For cover stories, a config setting or special feed access enables it. Otherwise only topics
     * and boards qualify, and only while the current user's isProfileOwned is false.
     */
    val isPersonalizeEnabled: Boolean
        get() {
            if (isCoverStoriesSection) {
                return ConfigSettingStore.getSetting().enablePersonalizeForYou ||
                       FlipboardManager.instance.isSpecialFeedAccess
            }
            return (isTopic() || isBoard()) && !FlipboardManager.instance.user.isProfileOwned
        }

    /**
     * Matches the URL-encoded videos list prefix, or the videoIcon flag stored in meta.
     */
    val isVideoFeed: Boolean
        get() {
            return remoteId.startsWith("flipboard/list%2Fvideos%2F") || meta.videoIcon
        }

    val isPrivate: Boolean
        get() = tocSection._private

    /** Whether only some users may see this feed: a private section or a private magazine. */
    val isPrivateFeed: Boolean
        get() = isPrivate || isPrivateMagazine

    /** The kind of section as usage events report it: its feed type, or "section". */
    val usageType: String
        get() = feedType ?: "section"

    /** Whether this is the feed of one author (their stories or flips), not a profile. */
    val isAuthorSection: Boolean
        get() = !isProfile && (feedType == "author" || meta.authorUsername != null)

    /** Whether this is a user's profile feed. */
    val isUserProfile: Boolean
        get() = isProfile || feedType == "user"

    /** Whether this feed is the signed-in user's own profile. */
    val isPersonal: Boolean
        get() = isOwnProfile

    /** The section's remote id, or null while it has none. */
    val remoteIdOrNull: String?
        get() = remoteId.takeIf { it.isNotEmpty() }

    /** The NGL feed config of this section, as [nglFeedConfig] answers; null when it has none. */
    val nglFeedConfig: NglFeedConfig?
        get() = nglFeedConfig()

    /**
     * The feed events of the items this section already holds, as a fresh load would post them:
     * a beginning, one event per item and an end. Screens shown again replay them instead of
     * fetching the feed.
     */
    fun restoredFeedEvents(): Observable<FeedEmission> {
        // Built eagerly from a snapshot of items, so the sequence reflects the list at call time.
        // Unlike observeFeed it emits no FeedMiddle, starts no refresh and marks every event as
        // not a load-more.
        val current = items
        val events = ArrayList<FeedEmission>(current.size + 2)
        events.add(FeedEmission.FeedBeginning(false))
        current.forEach { events.add(FeedEmission.FeedItemEmission(false, it)) }
        events.add(FeedEmission.FeedEnd(false))
        return Observable.fromIterable(events)
    }

    /**
     * Any visibility other than the exact string "public" counts as private. Meta's default of
     * "public" makes a magazine with no stored visibility public.
     */
    val isPrivateMagazine: Boolean
        get() = isMagazine() && meta.magazineVisibility != "public"

    val isPublicMagazine: Boolean
        get() = isMagazine() && meta.magazineVisibility == "public"

    val feedType: String?
        get() = tocSection.feedType

    val remoteId: String
        get() = tocSection.remoteid

    /** The section's id as the server's report calls take it: its remote id. */
    val sectionId: String
        get() = remoteId

    fun isMagazine(): Boolean {
        return tocSection.feedType == "magazine"
    }

    val isProfile: Boolean
        get() = tocSection.feedType == "profile"

    fun isBoard(): Boolean {
        return tocSection.feedType == "board"
    }

    fun isBundle(): Boolean {
        return tocSection.feedType == "bundle"
    }

    fun isCommunity(): Boolean {
        return tocSection.feedType == "community"
    }

    fun isTopic(): Boolean {
        return tocSection.feedType == "topic"
    }

    val isFollowingAuthor: Boolean
        get() {
            return isFollowingAuthorFlag() || tocSection.isFollowingAuthor
        }

    /**
     * serviceName falls back to "flipboard", so a profile with no service counts as well.
     */
    val isFlipboardProfile: Boolean
        get() = isProfile && "flipboard" == serviceName

    val serviceName: String
        get() = tocSection.service ?: "flipboard"

    /**
     * Substring match, so any remote id containing either marker counts.
     */
    fun isEdition(): Boolean {
        return remoteId.contains("flipboard/edition") || remoteId.contains("flipboard/currentedition")
    }

    /** Whether this is the home feed: the cover stories (For You) section. */
    fun isHomeFeed(): Boolean = isCoverStoriesSection

    /**
     * Whether the section offers actions in its overflow menu (follow, share, personalize...):
     * every section except single items and read-only feeds.
     */
    fun hasActions(): Boolean = !isSingleItem && !isReadOnly

    /** Whether this is a local (place-based) feed, such as a city's news topic. */
    fun isLocal(): Boolean = tocSection.feedType == "local" || remoteId.contains("%2Flocal", ignoreCase = true)

    /** The same as [isMagazine], for callers that read it as a property. */
    val isMagazine: Boolean
        @JvmName("magazineFlag") get() = isMagazine()

    /** The same as [isTopic], for callers that read it as a property. */
    val isTopic: Boolean
        @JvmName("topicFlag") get() = isTopic()

    /** The same as [isBundle], for callers that read it as a property. */
    val isBundle: Boolean
        @JvmName("bundleFlag") get() = isBundle()

    /** The same as [isEdition], for callers that read it as a property. */
    val isEdition: Boolean
        @JvmName("editionFlag") get() = isEdition()

    /**
     * Only profile feeds can match. A current user whose uid is null or "0" matches no profile.
     */
    val isOwnProfile: Boolean
        get() {
            if (isProfile) {
                val currentUserId: String? = FlipboardManager.instance.user.uid
                if (currentUserId != null && currentUserId != "0") {
                    return currentUserId == tocSection.userid
                }
            }
            return false
        }

    fun isDynamicEdition(): Boolean {
        return meta.dynamicFeed && (tocSection.isTodayFeed || isEdition())
    }

    val isDynamicTodayFeed: Boolean
        get() = meta.dynamicFeed && tocSection.isTodayFeed

    fun isLikesFeed(): Boolean {
        return remoteId.contains("flipboard/curator%2Flikes")
    }

    /**
     * A null or "0" id never matches, even if the TocSection user id holds the same value.
     */
    fun isOwnerId(userId: String?): Boolean {
        return userId != null && userId != "0" && userId == tocSection.userid
    }

    fun isRootBoard(): Boolean {
        // for root boards meta.rootTopic holds a marker instead of a topic
        return tocSection.feedType == "board" && Meta.ROOT_TOPIC_NONE == meta.rootTopic
    }

    /**
     * && binds tighter than ||. The result covers a magazine the user owns or contributes to, and
     * any community whose meta says the user is a member.
     */
    fun isManagedBy(user: User2): Boolean {
        // magazine owner or collaborator, or community member
        return isMagazine() && (isOwnedBy(user) || user.findContributedMagazine(remoteId) != null) ||
                isCommunity() && meta.isMember
    }

    /**
     * Whether [user] may post into this section from its cover: a magazine they own or
     * contribute to.
     */
    fun canCreateFlip(user: User2): Boolean {
        // Accepts what isManagedBy accepts for magazines, plus users who contribute to
        // meta.magazineTarget. Communities never qualify.
        val target = meta.magazineTarget
        return isMagazine() && (isOwnedBy(user) || user.findContributedMagazine(remoteId) != null ||
            (target != null && user.isContributor(target)))
    }

    /** Whether the current user follows this section. */
    val isFollowing: Boolean
        @JvmName("followingState") get() = FlipboardManager.instance.user.isFollowing(this)

    /** The username of the section's author, when known. */
    val authorUsername: String?
        get() = meta.authorUsername

    fun isOwnedBy(user: User2): Boolean {
        val userId = user.uid
        return this.isOwnerId(userId)
    }

    fun isFollowable(): Boolean {
        return followable && remoteId != "auth/flipboard/curator%2Flikes"
    }

    /**
     * Whether the user with [userId] could follow this section: a followable section that isn't
     * theirs (their own profile) and whose author isn't blocked.
     */
    fun canFollow(userId: String?): Boolean {
        // Compares with the TocSection user id, so a null id is rejected and a profile's owner
        // cannot follow it.
        return userId != null && userId != getUserId() && !isSingleItem && isFollowable() && !isBlockedAuthor()
    }

    /**
     * Stricter than the id-based overload. It also needs meta.canAddToFlipboard, and rejects owned
     * or contributed magazines, the private profile style, boards and the cover stories feed.
     * Example: a magazine the user contributes to returns false even when every other check
     * passes.
     */
    fun canFollow(user: User2): Boolean {
        val isPrivateProfile = matchesStyle("privateProfile")
        val isCollabMagazine: Boolean = isMagazine() && user.findContributedMagazine(remoteId) != null
        return (!isSingleItem
            && isFollowable()
            && meta.canAddToFlipboard
            && !isOwnedBy(user)
            && !isCollabMagazine
            && !isPrivateProfile
            && !isBlockedAuthor()
            && !isBoard()
            && !isCoverStoriesSection)
    }

    fun canRefresh(): Boolean {
        return !isReadOnly && !isLocked
    }

    /** Same as [isReadOnlyFlag], for callers that read it as a property. */
    val isReadOnlyFlag: Boolean
        @JvmName("readOnlyFlagOfSection") get() = isReadOnly

    fun isReadOnlyFlag(): Boolean {
        return isReadOnly
    }

    fun isDetached(): Boolean {
        return isReadOnly
    }

    /**
     * Exact comparison. Unlike matchesRemoteId, it does not treat the "auth/" prefix as optional.
     */
    fun isSameSection(s: Section): Boolean {
        return tocSection.remoteid == s.tocSection.remoteid
    }

    fun matchesStyle(style: String): Boolean {
        return style == this.style
    }

    /**
     * The query may leave out the "auth/" prefix that the stored id carries: "flipboard/x" matches
     * a stored "auth/flipboard/x". The reverse does not hold, and an "auth/" query only matches
     * exactly.
     */
    fun matchesRemoteId(remoteID: String): Boolean {
        var match = remoteID == tocSection.remoteid
        if (!match && !remoteID.startsWith("auth/")) {
            match = "auth/" + remoteID == tocSection.remoteid
        }
        return match
    }

    fun matchesLink(link: FeedSectionLink?): Boolean {
        return link?.remoteid != null && this.matchesRemoteId(link.remoteid)
    }

    /** Same as [getContentServiceName], for callers that read it as a property. */
    val contentServiceName: String
        @JvmName("contentServiceNameOfSection") get() = getContentServiceName()

    fun getContentServiceName(): String {
        return meta.contentService ?: serviceName
    }

    /**
     * Delegates to the current user, passing hasNonDefaultItems as the second argument.
     */
    fun isItemMuted(item: FeedItem): Boolean = user2.isMuted(item, this.hasNonDefaultItems)

    private val user2: User2
        get() = FlipboardManager.instance.user

    val hasNonDefaultItems: Boolean
        get() = isCoverStoriesSection || this.isBoard() || this.isTopic()

    /**
     * Section cover items are left out. A section with no other items returns false, not true.
     */
    fun hasOnlyMutedItems(): Boolean {
        val itemsNonCover = this.items.filter { item -> !item.isSectionCover }

        return itemsNonCover.isNotEmpty() && itemsNonCover.all { item -> this.isItemMuted(item) }
    }

    /**
     * The flat index expands ordinary groups into their children, so positions count individual
     * entries. When the item is absent, a second pass returns the index of the first flat entry
     * whose children contain it, which covers carousels and modules kept whole. Example: [g(a, b),
     * c] flattens to [a, b, c], and c gives 2. An item found nowhere gives -1.
     */
    fun indexOfItem(feedItem: FeedItem): Int {
        // Builds the global index of a feed
        val flattenedItems = mutableListOf<FeedItem>()
        for (item in items) {
            flattenedItems.addAll(getFlatItems(item))
        }
        // Search for `feedItem` either in the flat global index, or in the `items` array inside each group
        val i1 = flattenedItems.indexOf(feedItem)
        if (i1 >= 0) return i1
        var i2 = 0
        for (item in flattenedItems) {
            if (item.items?.contains(feedItem) == true) {
                return i2
            }
            i2++
        }
        return -1
    }

    /**
     * A group whose children are null stays a single entry.
     */
    private fun getFlatItems(item: FeedItem): List<FeedItem> {
        // get the layout style for the FeedItem
        val isItemCarouselLayout = item.customizer?.customizations?.franchise?.preferredLayoutStyle == "carousel"

        // flatten groups into individual items
        // if the item is a group style item like a carousel we want to treat this group as a single item.
        return if (!item.isDiscoMod && item.type == "group" && !isItemCarouselLayout) item.items ?: listOf(item) else listOf(item)
    }

    /**
     * For a group it matches the group's own id or recurses into the children. For other items it
     * tries, in order: the item, its primary item, that item's original, and its direct children,
     * checking only the first level. Direct children end the search even when none matches. Only
     * after that come an activity item's refersTo target and the similar items.
     */
    private fun findItemInSection(item: FeedItem, id: String): FeedItem? {
        if (item.isGroup) {
            if (item.id != null && item.id == id) {
                return item
            }
            val groupItems = item.items
            if (groupItems != null) {
                for (groupItem in groupItems) {
                    val foundItem = findItemInSection(groupItem, id)
                    if (foundItem != null) {
                        return foundItem
                    }
                }
            }
            return null
        }
        if (item.id != null && item.id == id) {
            return item
        }
        if (item.primaryItem.id != null && item.primaryItem.id == id) {
            return item.primaryItem
        }
        if (item.primaryItem.findOriginal().id != null && item.primaryItem.findOriginal().id == id) {
            return item.primaryItem.findOriginal()
        }
        val groupItems = item.items
        if (groupItems != null && groupItems.isNotEmpty()) {
            return groupItems.firstOrNull { groupItem -> groupItem.id == id }
        }
        if (item.isActivityItem && item.refersTo != null) {
            return findItemInSection(item.refersTo!!, id)
        }
        return item.similarItems?.firstOrNull { similar -> similar.id == id }
    }

    /**
     * Unlike getFlatItems, this expands every item with children, carousels included. It scans
     * forward from the entry after currentItem for an item of the type that toValidItem accepts.
     * If currentItem is absent, indexOf gives -1 and the scan starts at the first entry.
     */
    fun findItemOfType(currentItem: FeedItem, type: String): FeedItem? {
        val flattenedItems = mutableListOf<FeedItem>()
        for (item in items) {
            flattenedItems.addAll(item.items ?: listOf(item))
        }
        val indexOfCurrentItem: Int = flattenedItems.indexOf(currentItem) + 1
        if (indexOfCurrentItem < flattenedItems.size) {
            for (laterItem in flattenedItems.subList(indexOfCurrentItem, flattenedItems.size)) {
                if (laterItem.isType(type) && laterItem.toValidItem(false) != null) {
                    return laterItem
                }
            }
        }
        return null
    }

    /**
     * Scans backwards from just before currentItem. An absent item or the first entry yields null.
     */
    fun findPreviousItemOfType(currentItem: FeedItem, type: String): FeedItem? {
        val flattenedItems = mutableListOf<FeedItem>()
        for (item in items) {
            flattenedItems.addAll(item.items ?: listOf(item))
        }
        val indexOfCurrentItem: Int = flattenedItems.indexOf(currentItem)
        if (indexOfCurrentItem > 0) {
            for (laterItem in flattenedItems.subList(0, indexOfCurrentItem).reversed()) {
                if (laterItem.isType(type) && laterItem.toValidItem(false) != null) {
                    return laterItem
                }
            }
        }
        return null
    }

    /**
     * Matched by groupId, and the group's items are replaced in place. The impression value is
     * overwritten only when the update carries one, and no matching group gives null.
     */
    private fun updateSidebarGroup(updateItem: FeedItem): SidebarGroup? {
        val groupToUpdate: SidebarGroup? =
            this.sidebarGroups?.firstOrNull { sidebarGroup -> sidebarGroup.groupId == updateItem.groupId }
        if (groupToUpdate != null) {
            groupToUpdate.clearItems()
            groupToUpdate.addItems(updateItem.items)
            if (updateItem.impressionValue != null) {
                groupToUpdate.setImpressionValue(updateItem.impressionValue)
            }
        }
        return groupToUpdate
    }

    /**
     * Handles the sidebar stream in stages. A "sidebar" item replaces all groups and the profile
     * link and saves. "group" items update their group or wait in pendingGroups. "EOS" retries the
     * waiting groups, notifies NEW_SIDEBAR_DATA and stores the groups. Other types are ignored,
     * and a waiting group that still matches nothing at EOS is discarded.
     */
    fun applySidebarItem(sidebarItem: FeedItem) {
        val sidebarItemType: String? = sidebarItem.sidebarType
        if ("sidebar" == sidebarItemType) {
            this.sidebarGroups = if (sidebarItem.groups != null) ArrayList<SidebarGroup>(sidebarItem.groups) else emptyList()
            // The profileSectionLink setter ignores null, so a sidebar without a link keeps the
            // old one.
            this.meta.profileSectionLink = sidebarItem.profileSectionLink
            saveAndSync()
        } else if ("group" == sidebarItemType) {
            val sidebarGroup: SidebarGroup? = updateSidebarGroup(sidebarItem)
            if (sidebarGroup == null) {
                pendingGroups.add(sidebarItem)
            }
        } else if ("EOS" == sidebarItemType) {
            for (pendingGroup in pendingGroups) {
                updateSidebarGroup(pendingGroup)
            }
            pendingGroups.clear()
            notifyObservers(SectionMessage.NEW_SIDEBAR_DATA, null)
            SectionManager.saveSidebarGroups(this)
        }
    }

    /**
     * Copies the main item and its cover image onto the current cover, then marks the section
     * updated so saveAndSync writes the items too. It then picks a toc item again and sends
     * NEW_TOC_ITEM and an END_UPDATE carrying true. Every step after the cover update runs even
     * when there is no cover item.
     */
    fun updateCoverWithMainItem(mainItem: FeedItem) {
        val coverItem = this.coverItem
        if (coverItem != null) {
            coverItem.setMainItem(mainItem)
            coverItem.setCoverImage(mainItem.coverImage)
            this.promoteCoverItem(coverItem)
        }
        markUpdated(true)
        saveAndSync()
        refreshTocItem()
        // Sent with null here even when refreshTocItem has just sent one with the new toc item.
        notifyObservers(SectionMessage.NEW_TOC_ITEM, null)
        notifyObservers(SectionMessage.END_UPDATE, true)
    }

    /**
     * Forces the cover type and an image, and only then adopts the item. It becomes coverItem only
     * if it is well formed after those fixes.
     */
    private fun promoteCoverItem(coverItem: FeedItem) {
        if (!coverItem.isSectionCover) {
            coverItem.setType("sectionCover")
        }
        if (coverItem.coverImage == null) {
            coverItem.setCoverImage(coverItem.availableImage)
        }
        if (coverItem.isWellFormedSafe) {
            this.coverItem = coverItem
        }
    }

    /**
     * Requires meta.magazineTarget; a null target throws before any request is made.
     */
    fun removeContributor(contributorToRemove: Commentary, resultObserver: FlapClient.DefaultObserver<Map<String, Any>>) {
        val targetId = this.meta.magazineTarget
        removeContributorFromTarget(targetId!!, contributorToRemove, resultObserver)
    }

    fun removeContributorFromTarget(
        magazineTarget: String,
        contributorToRemove: Commentary,
        observer: FlapClient.DefaultObserver<Map<String, Any>>?
    ) {
        val userIdToRemove = contributorToRemove.userid
        removeContributorById(magazineTarget, userIdToRemove, observer)
    }

    /**
     * The request runs on the IO scheduler. An unsuccessful response leaves contributors unchanged
     * and posts no event.
     */
    fun loadContributors() {
        FlipboardManager.instance.flapService.api.getMagazineContributors(remoteId)
            .subscribeOnIo()
            .doOnNext { response: ContributorsResponse ->
                if (response.success) {
                    contributors = response.contributors
                    eventBus.post(SectionEvent.ContributorsLoaded(this))
                }
            }
            .subscribe(SimpleObserver())
    }

    /**
     * Wraps the caller's observer. On success, the local list first drops every entry with that
     * user id, then the caller is told, then observers get CONTRIBUTORS_CHANGED. On failure only
     * the caller hears of it.
     */
    fun removeContributorById(
        magazineTarget: String,
        userToRemoveId: String,
        observer: FlapClient.DefaultObserver<Map<String, Any>>?
    ) {
        val internalObserver = object : FlapClient.DefaultObserver<Map<String, Any>>() {
            override fun notifyFailure(msg: String) {
                if (observer != null) {
                    observer.notifyFailure(msg)
                }
            }

            override fun notifySuccess(result: Map<String, Any>) {
                val contributorsLocal = contributors
                if (contributorsLocal != null) {
                    contributorsLocal.removeIf { contributor -> contributor.userid == userToRemoveId }
                }
                if (observer != null) {
                    observer.notifySuccess(result)
                }
                this@Section.notifyObservers(SectionMessage.CONTRIBUTORS_CHANGED, null)
            }
        }
        FlipboardManager.instance.flapClient.removeContributor(magazineTarget, userToRemoveId, internalObserver)
    }

    fun resetPinnedItem() {
        pinnedItemId = null
    }

    /**
     * Loads stored items if none are held, then searches current items before earlier ones kept in
     * uniqueItems. The lazy sequence stops at the first match, and the global FeedItemCache is the
     * last resort.
     */
    fun findTocItem(itemId: String?): FeedItem? {
        if (itemId == null) {
            return null
        }
        getItemsOrFetch()
        val foundTocItem = (items.asSequence() + uniqueItems.asSequence())
            .mapNotNull { findItemInSection(it, itemId) }
            .firstOrNull()
        // search for item in global cache
        return foundTocItem ?: FeedItemCache.getItem(remoteId, itemId)
    }

    // picks the item as toc item if it is suitable; returns whether a toc item was found
    /**
     * Whether the item [itemId] is this section's pinned item, emitted on the main thread at each
     * pin change of this section while [view] stays attached to its window.
     */
    fun observePinnedState(view: View, itemId: String?): Observable<Boolean> =
        app.ads2.ActivityContextHelper.bindToView(
            eventBus.events()
                .filter { it is SectionEvent.PinnedItemChanged && it.section === this }
                .map { itemId != null && (it as SectionEvent.PinnedItemChanged).pinnedItemId == itemId },
            view
        ).observeOnMainThread()

    /** The pin changes of the item [itemId] (same as [observePinnedState]). */
    fun eventBus(view: View, itemId: String?): Observable<Boolean> = observePinnedState(view, itemId)

    /**
     * For a plain item with a type and id that is not a cover or sidebar item, is not muted and
     * has an image, it assigns tocItem and returns true. NEW_TOC_ITEM is sent only when that item
     * differs from the previous toc item. A group returns true when any child qualifies, and the
     * recursive call assigns the child. Muted and invalid items are logged, and every failing case
     * returns false.
     */
    fun isTocCandidate(item: FeedItem?): Boolean {
        if (item?.type != null && !item.isSectionCover && !item.isSidebar && item.id != null) {
            if (isItemMuted(item)) {
                // The tag is the app tag, extended with the logger name for any logger other than
                // the main one.
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.appTag else Logger.appTag + ": " + logger.name,
                        "not picking item as toc item, is muted: $item"
                    )
                }
            } else if (item.isGroup) {
                // firstOrNull stops at the first child that qualifies. That child was already made
                // tocItem inside the recursive call.
                val candidate = item.items?.firstOrNull { groupItem -> isTocCandidate(groupItem) }
                if (candidate != null) {
                    return true
                }
            } else if (AvatarDrawables.findItemImage(item) != null || item.imageUrl != null) {
                val oldTocItem = tocItem
                // Assigned before the comparison, so an equal item still replaces the stored
                // reference.
                tocItem = item
                if (oldTocItem != null && oldTocItem == item) {
                    return true
                }
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.appTag else Logger.appTag + ": " + logger.name,
                        "NEW TOC ITEM for " + remoteId + ": old=%" + oldTocItem?.id + " new=" + item.id
                    )
                }
                notifyObservers(SectionMessage.NEW_TOC_ITEM, tocItem)
                return true
            }
        } else {
            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.main) Logger.appTag else Logger.appTag + ": " + logger.name,
                    "item is not valid for picking as tocItem: $item"
                )
            }
        }
        return false
    }

    /**
     * Groups already in memory are re-emitted on the main thread. Otherwise stored groups are
     * loaded and installed as a side effect of the map, with no thread switch in this path.
     */
    val sidebarGroupsAsync: Observable<List<SidebarGroup>>
        get() {
            val groups = sidebarGroups
            if (groups == null || groups.isEmpty()) {
                return SectionManager.loadSidebarGroups(this).map { sidebarGroups2: List<SidebarGroup> ->
                    sidebarGroups = sidebarGroups2
                    sidebarGroups2
                }
            } else {
                return Observable.just<List<SidebarGroup>>(groups).observeOnMainThread()
            }
        }

    /** The magazine details of the section (target, owner link, contributor rights), the same as [meta]. */
    val magazineDetails: Meta
        get() = meta

    /** The section's entry as the server lists it (description, image, subsections), the same as [tocSection]. */
    val metadata: TocSection
        get() = tocSection

    /** Whether the section is shown as a topic feed. */
    val isTopicView: Boolean
        get() = isTopic()

    /** Whether the section is shown through its subsections (sources listed in its entry), boards aside. */
    val isSubsectionsView: Boolean
        get() = !isBoard() && tocSection.subsections.isNotEmpty()

    /** Whether the section is the signed-in user's own profile. */
    val isOwnProfileView: Boolean
        get() = isOwnProfile

    /** The name of the section's owner: its author, else the title of its owner's profile link. */
    val ownerName: String?
        get() = meta.authorDisplayName ?: meta.profileSectionLink?.title

    /** The item the server sent for the section itself (its cover item); null before it came. */
    val itemFromServer: FeedItem?
        get() = coverItem

    /** The section's cover image; null when its cover item has none. */
    val coverImage: Image?
        get() = coverItem?.coverImage

    /** The first item of the section's feed; null while the feed is empty. */
    val firstItem: FeedItem?
        get() = items.firstOrNull()

    /** The section's metric of [type] ("follower"...), the same as [getMetrics]. */
    fun getMetric(type: String): Observable<Holder<Metric>> = getMetrics(type)

    /**
     * Takes the first metric of the given type across all groups, in group order. The Holder
     * carries null when nothing matches, so the stream still emits.
     */
    fun getMetrics(type: String): Observable<Holder<Metric>> {
        return sidebarGroupsAsync.subscribeOnBackground()
            .map { groups: List<SidebarGroup> ->
                val metric: Metric? = groups.filter { sidebarGroup -> sidebarGroup.metrics != null }
                    .flatMap { sidebarGroup -> sidebarGroup.metrics }
                    .firstOrNull { candidate -> candidate?.type == type }
                Holder(metric)
            }
    }

    /** The key of the next page of the feed; the last one the items carry, null when none does. */
    val nextPageKey: String?
        get() = items.mapNotNull { item -> item.nextPageKey }.lastOrNull()

    /**
     * Returns null whenever the remote flag is off. Otherwise it returns the first config whose
     * remoteIds contain this exact remote id.
     */
    fun nglFeedConfig(): NglFeedConfig? {
        val nglFeedConfigs = if (RemoteConfigFlags.isNglFeedEnabled()) ConfigSettingStore.getSetting().getNGLFeedConfigs() else emptyList<NglFeedConfig>()
        return nglFeedConfigs.firstOrNull { feedConfig -> feedConfig.remoteIds.contains(remoteId) }
    }

    fun getNoItemsText(): String? {
        return meta.noItemsText
    }

    val partnerId2: String?
        get() = meta.partnerId

    val topicImage2: Image?
        get() = meta.topicImage

    /** Whether the user follows this section. */
    fun isFollowing(): Boolean = FlipboardManager.instance.user.isFollowingSection(this)

    /**
     * Whether the "less like this" options apply: only to feeds the server puts together for the
     * user (home, topics...), not to feeds a person curates (magazines, profiles, groups).
     */
    fun supportsLessLikeThis(): Boolean = !isMagazine() && !isProfile && !isCommunity() && !isSingleItem

    /** Whether this is a community group. */
    fun isGroup(): Boolean = isCommunity()

    /** Whether this is a topic feed. */
    fun isTopicSection(): Boolean = isTopic()

    /**
     * Whether item reasons ("because you follow...") are left out: in feeds a person curates
     * (magazines, profiles, groups), where every item is there because someone put it there.
     */
    fun hidesItemReasons(): Boolean = isMagazine() || isProfile || isCommunity()

    /** The id the feed is fetched under: the override while one is set, else the remote id. */
    val effectiveRemoteId: String
        get() = remoteIdOverride ?: tocSection.remoteid

    /** Whether the feed reached its end, so loading more is pointless. */
    val isReadOnlyView: Boolean
        get() = isReadOnly

    /**
     * Writes the section now: its meta data (marked modified, so it is saved even without other
     * changes) and, after a fetch marked it updated, its items.
     */
    fun persist() {
        meta.modified = true
        saveAndSync()
    }

    /** Empties the feed (e.g. when the server asks the user to sign in again to see it). */
    fun clearItems() {
        // An empty replaceItems keeps the cover item and the pin, because both change only when
        // new items supply them. markUpdated(true) makes the next saveAndSync store the empty
        // list.
        replaceItems(emptyList())
        markUpdated(true)
        refreshTocItem()
    }

    /**
     * An empty display name counts as missing, so the username is used instead.
     */
    val authorName: String?
        get() {
            if (!TextUtils.isEmpty(meta.authorDisplayName)) {
                return meta.authorDisplayName
            }
            return meta.authorUsername
        }

    fun getUserId(): String? {
        return tocSection.userid
    }

    /**
     * Without a stored board id, it strips the board prefix from the remote id and URL-decodes the
     * rest. If the prefix is absent, the whole remote id is decoded.
     */
    val boardId: String?
        get() {
            val boardIdTocSection = tocSection.boardId
            return boardIdTocSection ?: UrlUtil.decode(remoteId.removePrefix("auth/flipboard/board%2F"))
        }

    fun getImageUrl(): String? {
        return tocSection.imageUrl
    }

    /**
     * Stored in meta, so assigning a new value marks meta modified and the next saveAndSync saves
     * it. A missing value reads as 0.
     */
    var lastUpdateTime: Long
        get() = meta.lastUpdateTime ?: 0L
        set(value) {
            meta.lastUpdateTime = value
        }

    fun getTocSection2(): TocSection {
        return tocSection
    }

    /**
     * The section's own override wins over the value in the user's stored state.
     */
    fun getProminenceOverride(): String? {
        return tocSection.prominenceOverrideType ?: FlipboardManager.instance.user.userState.state.data.prominenceOverrideType
    }

    fun isBlockedAuthor(): Boolean {
        return isProfile && tocSection.isBlockingAuthor
    }

    // Plain accessors of the section's state, read by the bug reporter.
    fun partnerId(): String? = meta.partnerId

    /** The id the section is fetched by (its remote id). */
    fun feedId(): String = remoteId

    fun isInUserToc(): Boolean = FlipboardManager.instance.user.findSection(remoteId) != null

    fun isLoading(): Boolean = isInProgress()

    /** Whether the feed has no more pages to load. */
    fun isEOF(): Boolean = pagingCursor == null

    fun actionRefresh(): Boolean = canRefresh()

    fun tocData(): TocSection = tocSection

    fun meta(): Meta = meta

    fun sidebar(): List<SidebarGroup>? = sidebarGroups

    fun items(): List<FeedItem> = items

    fun isInProgress(): Boolean {
        return inProgress.get()
    }

    private fun isFollowingAuthorFlag(): Boolean {
        return localId != 0
    }

    fun setBlockingAuthor(blockingAuthor: Boolean) {
        tocSection.isBlockingAuthor = blockingAuthor
    }

    /**
     * Goes through the property setter, so it posts PinnedItemChanged as well.
     */
    fun setPinnedItemId(pinnedItemId2: String?) {
        this.pinnedItemId = pinnedItemId2
    }

    fun setSyncing(syncing2: Boolean) {
        syncing = syncing2
    }

    /**
     * getAndSet returns the previous value, so IN_PROGRESS is sent only when the value flips;
     * setting true twice notifies once.
     */
    fun setInProgress(inProgress2: Boolean) {
        if (inProgress.getAndSet(inProgress2) != inProgress2) {
            notifyObservers(SectionMessage.IN_PROGRESS, inProgress2)
        }
    }

    fun setStyle(style2: String?) {
        style = style2
    }

    fun setRemoteIdOverride(value: String?) {
        remoteIdOverride = value
    }

    fun setIncomplete(incomplete2: Boolean) {
        incomplete = incomplete2
    }

    /**
     * needsSync is overwritten rather than combined, so markUpdated(false) cancels an earlier
     * pending item write.
     */
    fun markUpdated(needsSync2: Boolean) {
        lastUpdateTimeMillis = System.currentTimeMillis()
        needsSync = needsSync2
    }

    fun clearRemoteIdOverride() {
        remoteIdOverride = null
    }

    /**
     * any stops at the first item for which isTocCandidate returns true, and that call has already
     * made it tocItem. tocItem is cleared, with a notification, only when no item qualifies.
     */
    fun refreshTocItem() {
        if (!items.any { item -> this.isTocCandidate(item) }) {
            tocItem = null
            notifyObservers(SectionMessage.NEW_TOC_ITEM, null)
        }
    }

    /**
     * Does nothing while a load is in progress. The current items still move into uniqueItems
     * through replaceItems, and the stored items are deleted through SectionManager.
     */
    fun reset() {
        if (!this.isInProgress()) {
            replaceItems(emptyList())
            // Cleared explicitly because replaceItems with no items would keep the old cover.
            coverItem = null
            pendingCoverItem = null
            sidebarGroups = ArrayList<SidebarGroup>(4)
            refreshTocItem()
            SectionManager.deleteItems(this)
        }
    }

    fun save() {
        saveAndSync()
    }

    /**
     * Clears needsSync first so that a later saveAndSync does not write the items again.
     */
    fun saveItemsQuietly() {
        needsSync = false
        SectionManager.saveItems(this, false)
    }

    /**
     * Two independent steps. Modified meta is announced on eventBus, handed to the user for a
     * background save, and flagged clean. Pending items are then written with notify passed
     * through.
     */
    fun saveAndSync(notify: Boolean = true) {
        if (meta.modified) {
            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.main) Logger.appTag else Logger.appTag + ": " + logger.name,
                    "save section " + this
                )
            }
            eventBus.post(SectionEvent.SaveRequested(this))
            FlipboardManager.instance.runInBackground { user2.saveSection(this) }
            // Cleared right after scheduling. A value changed while the background save runs sets
            // the flag again through the Meta setters.
            meta.modified = false
        }
        if (needsSync) {
            SectionManager.saveItems(this, notify)
            needsSync = false
        }
    }

    /**
     * Posted on the companion's shared bus, so listeners filter by section, as observePinnedState
     * does with an identity check.
     */
    sealed class SectionEvent(val section: Section) {
        class ContributorsLoaded(section: Section) : SectionEvent(section)
        class UpdateRequested(section: Section) : SectionEvent(section)
        class SaveRequested(section: Section) : SectionEvent(section)
        class PinnedItemChanged(section: Section, val pinnedItemId: String?) : SectionEvent(section)
    }

    /**
     * observeFeed and restoredFeedEvents always pass false for isLoadMore, and FeedMessage is
     * fixed to false.
     */
    sealed class FeedEmission(val isLoadMore: Boolean) {
        class FeedIdle(isLoadMore: Boolean) : FeedEmission(isLoadMore)
        class FeedBeginning(isLoadMore: Boolean) : FeedEmission(isLoadMore)
        class FeedMiddle(isLoadMore: Boolean) : FeedEmission(isLoadMore)
        class FeedItemEmission(isLoadMore: Boolean, val item: FeedItem) : FeedEmission(isLoadMore)
        class FeedEnd(isLoadMore: Boolean) : FeedEmission(isLoadMore)
        class FeedError(isLoadMore: Boolean, val exception: Throwable?) : FeedEmission(isLoadMore)
        class FeedMessage(val message: String?) : FeedEmission(false)
    }

    /**
     * A feed fetch as the list screens see it. FeedIdle comes when a fetch is queued, then Started
     * (a [Start]), one NewItem per item, and Completed (a [FeedEnd] and a [Finish]) or Error at the
     * end. isLoadMore tells a next-page fetch from a refresh.
     */
    abstract class SectionItemEvent(val isLoadMore: Boolean) {
        class FeedIdle(val loadMore: Boolean) : SectionItemEvent(loadMore)
        open class Start(isLoadMore: Boolean) : SectionItemEvent(isLoadMore)
        class Started(isLoadMore: Boolean) : Start(isLoadMore)
        class NewItem(isLoadMore: Boolean, val item: FeedItem) : SectionItemEvent(isLoadMore)
        open class Finish(isLoadMore: Boolean) : SectionItemEvent(isLoadMore)
        open class FeedEnd(isLoadMore: Boolean) : Finish(isLoadMore)
        class Completed(isLoadMore: Boolean) : FeedEnd(isLoadMore)
        class Error(isLoadMore: Boolean, val exception: Throwable?) : SectionItemEvent(isLoadMore)
    }

    /**
     * isEndMessage marks END_UPDATE and EXCEPTION as the two messages that close an update.
     */
    enum class SectionMessage(val isEndMessage: Boolean) {
        IN_PROGRESS(false),
        NEW_TOC_ITEM(false),
        END_UPDATE(true),
        EXCEPTION(true),
        NEW_COVER_ITEM(false),
        NEW_SIDEBAR_DATA(false),
        CONTRIBUTORS_CHANGED(false)
    }

    /**
     * concat subscribes to each part only after the previous one completes, so the order is always
     * beginning, middle, items, end. While mapping the loaded items it may pick a toc item. It
     * also starts SectionRefresher.refresh when the device is connected, the section is not
     * single-item, and the list is empty or incomplete. That refresh does not change what this
     * stream emits.
     */
    fun observeFeed(): Observable<FeedEmission> {
        val feedBeginning: Observable<FeedEmission> = Observable.just<FeedEmission>(FeedEmission.FeedBeginning(false))
        val feedMiddle: Observable<FeedEmission> = Observable.just<FeedEmission>(FeedEmission.FeedMiddle(false))

        // Extend and map the items observable with the proper events:
        val itemsProcessed = getItemsAsync2().map { itemsToEmit: List<FeedItem> ->
            if (tocItem == null && items.isNotEmpty()) {
                refreshTocItem()
            }
            val canFetch = !isSingleItem && FlipboardManager.instance.networkManager.isConnected()
            // isIncomplete is true whenever no toc item was picked, so a list with no
            // image-bearing item starts a refresh on each call.
            val needsFetch = itemsToEmit.isEmpty() || isIncomplete
            if (canFetch && needsFetch) {
                println("Refreshing feed (" + itemsToEmit.isEmpty() + ", " + isIncomplete + ")")
                SectionRefresher.refresh(this, true, isSpecialFeed)
            }
            itemsToEmit.map { item -> FeedEmission.FeedItemEmission(false, item) }
        }.flatMapIterable(IdentityFunction())

        return Observable.concat<FeedEmission>(
            listOf<Observable<out FeedEmission>>(
                feedBeginning,
                feedMiddle,
                itemsProcessed,
                Observable.just<FeedEmission>(FeedEmission.FeedEnd(false))
            )
        )
    }

    private val logger: Logger
        get() = Section.logger

    /**
     * Only "flipboard"-service profiles can be hidden. They are always hidden with the private
     * profile style. Otherwise they are hidden when a sidebar render hint with style "profile" and
     * type "pageboxProfile" exists and the current user does not own the section.
     */
    val shouldHideProfile: Boolean
        get() {
            if (isFlipboardProfile) {
                if (matchesStyle("privateProfile")) {
                    return true
                }
                return (sidebarGroups ?: emptyList()).asSequence()
                    .flatMap { sidebarGroup -> sidebarGroup.renderHints.asSequence() }
                    .filter { hint ->
                        hint.style == "profile" && hint.type == "pageboxProfile" &&
                            !isOwnedBy(FlipboardManager.instance.user)
                    }
                    .any()
            }
            return false
        }

    /**
     * Unlike observePinnedState, it first emits the current pin state and compares with itemId
     * directly, so a null itemId reads true while nothing is pinned. startWith comes after
     * observeOnMainThread, so that first value arrives on the subscribing thread.
     */
    fun observePinnedItem(bindToView: View, itemId: String?): Observable<Boolean> {
        return eventBus.events()
            .filter { event: SectionEvent -> event is SectionEvent.PinnedItemChanged && event.section === this }
            .bindTo(bindToView)
            .observeOnMainThread()
            .startWith(SectionEvent.PinnedItemChanged(this, this.pinnedItemId))
            .map { event: SectionEvent -> (event as SectionEvent.PinnedItemChanged).pinnedItemId == itemId }
    }

    /**
     * Reading meta here triggers its lazy load, and displayTitle reads a resource for the cover
     * stories section.
     */
    override fun toString(): String {
        return "Section[id=" + this.localId + ", pos=" + this.position + ": " +
                "service=" + this.serviceName + ", sectionId=" + this.remoteId + ", remoteId=" + this.remoteId + ", title=" + this.displayTitle + ", nitems=" + this.items.size + ", meta=" + this.meta + ", observers=" + this.countObservers() + "]"
    }

    /**
     * Each setter sets modified only on a real change, and many ignore null, so an update missing
     * a value keeps the stored one. saveAndSync writes this object only while modified is set and
     * then clears it. The flag is transient, so it is not stored with the values.
     */
    class Meta : ModelBase() {
        @Transient
        var modified: Boolean = false

        var adHints: AdHints? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var authorDescription: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var authorDisplayName: String? = null
            set(value) {
                // Null is ignored, so this setter can change the display name but never clear it.
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var authorImage: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var authorUsername: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var briefingCategoryId: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var briefingSectionImageUrl: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var campaignTarget: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var canAddToFlipboard: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var canShare: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var contentService: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var dynamicFeed: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var joinTarget: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var lastShownFollowDiscoveryTimeMillis: Long = 0L
            set(value) {
                // Zero is ignored as well as an unchanged value.
                if (value != 0L && field != value) {
                    field = value
                    modified = true
                }
            }

        var lastUpdateTime: Long? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var magazineBellNotificationsEnabled: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var magazineContributorsCanInviteOthers: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var magazineTarget: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        /**
         * Defaults to "public"; isPrivateMagazine treats any other value as private.
         */
        var magazineVisibility: String = "public"
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var mastHeadAvatarLight: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var mastheadLogoDark: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var mastheadLogoLight: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        /**
         * Defaults to true, so isManagedBy accepts any community whose stored meta never set this
         * flag.
         */
        var isMember: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var noItemsText: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var numbered: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var partnerId: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var profileSectionLink: FeedSectionLink? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var reason: Note? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var reasonSimple: Note? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var rootTopic: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var sourceURL: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var sponsoredAuthor: Author? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var topicImage: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var verifiedType: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var videoIcon: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        companion object {
            /**
             * isRootBoard compares rootTopic with this marker. Because the rootTopic setter
             * rejects null, the marker stays until another non-null value replaces it.
             */
            const val ROOT_TOPIC_NONE: String = "no_root_topic-bag_board"
        }
    }

    companion object {
        /**
         * Chosen once, when the companion is initialized, from the config setting of that moment.
         * Later changes to the setting do not affect it.
         */
        @JvmField
        val notificationsRemoteId: String =
            if (ConfigSettingStore.getSetting().enableGroupNotification) "auth/flipboard/curator%2Fnotifications%2Fgroup"
            else "auth/flipboard/curator%2Fnotifications"

        private val logger: Logger = Logger.getOrCreate("section")

        /**
         * One bus shared by all sections, so every subscriber sees events of every section.
         */
        val eventBus: MessageBus<SectionEvent> = MessageBus<SectionEvent>()

        /** The bus of [SectionEvent]s of all sections, by the call some callers use. */
        @JvmStatic
        fun eventBus(): MessageBus<SectionEvent> = eventBus

        /**
         * Rebuilds a section from stored JSON bytes under "descriptor", then restores its position
         * and local id. Missing bytes, a null parse result or a parse exception all give null, and
         * exceptions are logged, not rethrown.
         */
        @JvmStatic
        fun fromDescriptor(dh: ValueHolderDescriptor): Section? {
            val descBytes: ByteArray? = dh.getBytes("descriptor")
            if (descBytes != null) {
                try {
                    val ts: TocSection? = JsonSerializer.fromJson(descBytes, TocSection::class.java)
                    if (ts != null) {
                        return Section(ts).also { section: Section ->
                            section.position = dh.getInt("pos")
                            section.localId = dh.getInt("id")
                        }
                    }
                } catch (e: Exception) {
                    Logger.defaultLogger.logException(e)
                }
            }
            return null
        }

        /** The remote id of the profile section of the user [userId] (same as [userRemoteId]). */
        @JvmStatic
        fun userSectionId(userId: String): String = userRemoteId(userId)

        /**
         * Example: user id 42 gives "flipboard/user%2F42". The result has no "auth/" prefix, which
         * matchesRemoteId and isSameRemoteId both accept.
         */
        fun userRemoteId(userId: String): String {
            return "flipboard/user%2F" + userId
        }

        @JvmStatic
        fun usernameRemoteId(username: String): String {
            return "flipboard/username%2F" + username
        }

        /** Same as [usernameRemoteId]. */
        fun remoteIdForUsername(username: String): String = usernameRemoteId(username)

        /** Same as [userRemoteId]. */
        fun remoteIdForUserId(userId: String): String = userRemoteId(userId)

        /** The remote id of the profile section of the user with [userId]. */
        @JvmStatic
        fun fromUserId(userId: String): String = userRemoteId(userId)

        /** Section ids compare as remote ids do, see [isSameRemoteId]. */
        fun isSameSectionId(firstId: String, secondId: String): Boolean = isSameRemoteId(firstId, secondId)

        /**
         * Returns the user's existing section for the link's remote id when there is one.
         * Otherwise it creates a section and adds it to the user's sections, so repeated calls
         * return the same object.
         */
        fun fromSectionLink(sectionLink: ValidSectionLink): Section {
            val user: User2 = FlipboardManager.instance.user
            var currentAccountSection: Section? = user.findSection(sectionLink.remoteId)
            if (currentAccountSection == null) {
                currentAccountSection = Section(
                    sectionLink.remoteId,
                    sectionLink.feedType,
                    sectionLink.title,
                    sectionLink.service,
                    null,
                    sectionLink.isPrivate
                )
                user.addSection(currentAccountSection)
            }
            return currentAccountSection
        }

        /** A new section for [sectionLink], neither looked up among nor added to the user's sections. */
        @JvmStatic
        fun createFromLink(sectionLink: ValidSectionLink): Section = Section(
            sectionLink.remoteId,
            sectionLink.feedType,
            sectionLink.title,
            sectionLink.service,
            null,
            sectionLink.isPrivate
        )

        /** Whether [firstId] and [secondId] name the same section (see [isSameRemoteId]). */
        @JvmStatic
        fun isSameId(firstId: String, secondId: String): Boolean = isSameRemoteId(firstId, secondId)

        /** Whether [firstId] and [secondId] name the same section (see [isSameRemoteId]). */
        @JvmStatic
        fun idsEqual(firstId: String, secondId: String): Boolean = isSameRemoteId(firstId, secondId)

        /**
         * Both ids get the "auth/" prefix when it is missing before comparing. "flipboard/x" and
         * "auth/flipboard/x" are therefore equal either way round, unlike with matchesRemoteId.
         */
        fun isSameRemoteId(firstRemoteId: String, secondRemoteId: String): Boolean {
            return (if (firstRemoteId.startsWith("auth/")) {
                firstRemoteId
            } else {
                "auth/$firstRemoteId"
            }) ==
                if (secondRemoteId.startsWith("auth/")) {
                    secondRemoteId
                } else {
                    "auth/$secondRemoteId"
                }
        }
    }
}
