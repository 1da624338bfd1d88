package flipboard.service

import app.events.MessageBus
import flipboard.model.FeedItem
import flipboard.model.UserState
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Collections

/**
 * The account the app is running for. A user with [uid] "0" is the signed-out user.
 */
class User(val uid: String) {
    val isLoggedIn: Boolean
        get() = uid != SIGNED_OUT_UID

    /** The same as [isLoggedOut], for callers that read it as a property. */
    val isLoggedOut: Boolean
        @JvmName("getLoggedOutFlag") get() = !isLoggedIn

    /** True for the signed-out user, who has no account of their own. */
    val isAnonymous: Boolean
        get() = !isLoggedIn

    /**
     * True when push messages for this user are handled by the partner app hosting this one (the
     * partner variant), so this app neither registers nor shows them itself.
     */
    val isPushEnabled: Boolean
        get() = flipboard.service.FlipboardManager.instance.isBranchEnabled

    /** A one-line description of the account for crash reports. */
    val userInfo: String
        get() = "uid: $uid, loggedIn: $isLoggedIn"

    /** Changes to this user's state (hidden items...), for the screens showing them. */
    val userUpdates: MessageBus<Any> = MessageBus()

    /** Posted on [userUpdates] when the user hides [item]. */
    class ItemHidden(val item: FeedItem)

    /** Why an item's source or topic was muted (or unmuted), as told in a [MuteEvent]. */
    enum class MuteReason {
        /** The user said the item is not of interest. */
        DISINTEREST,
        /** The user said the item is off topic for the feed. */
        OFF_TOPIC,
        /** The user reported the item as behind a paywall. */
        REPORT_PAYWALL,
        /** The user flagged the item (reported its content). */
        FLAGGED_ITEM,
        /** The user muted the item's source domain. */
        MUTED_ITEM,
        /** A muted source domain was unmuted again (undo). */
        UNMUTED_SOURCE,
    }

    /** Told whether a change the user asked for (pinning an item...) went through. */
    interface Callback {
        fun onSuccess()
        fun onFailure()
    }

    /** The user muted (or unmuted) something about [item], for the [reason] given. */
    class MuteEvent(val reason: MuteReason, val item: FeedItem)

    /** Mute events of this user, for the screens that give feedback on them. */
    val events: MessageBus<MuteEvent> = MessageBus()

    /**
     * Unmutes the given source domains (an undo of a mute) and uploads the changed state; the
     * screens listening to [userUpdates] are told to refresh the items of those sources.
     */
    fun refreshTocItem(sourceDomains: List<String?>) {
        val domains = sourceDomains.filterNotNull()
        if (domains.isEmpty()) {
            return
        }
        unmuteSourceDomains(domains)
        userUpdates.post(SourcesUnmuted(domains))
    }

    /** Posted on [userUpdates] when the given source domains were unmuted. */
    class SourcesUnmuted(val sourceDomains: List<String>)

    /** Ids of the items the user hid; feeds show a placeholder in their place. */
    private val hiddenItemIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** The username this user holds on each service, by service name ("flipboard"...). */
    private val reservedUsernames: MutableMap<String, String> = Collections.synchronizedMap(HashMap())

    fun isItemHidden(item: FeedItem): Boolean = item.id?.let { it in hiddenItemIds } ?: false

    /**
     * Hides [item] for this user. Items without an id can't be matched later, so they are
     * ignored; hiding an item twice posts one event.
     */
    fun hideItem(item: FeedItem) {
        val id = item.id ?: return
        if (hiddenItemIds.add(id)) {
            userUpdates.post(ItemHidden(item))
        }
    }

    /**
     * The username this user already holds on [service], or null if none is known. A username
     * check treats it as the user's own, not as taken.
     */
    fun getReservedUsername(service: String): String? = reservedUsernames[service]

    /** Records the username this user holds on [service], as the account data reports it. */
    fun setReservedUsername(service: String, username: String?) {
        if (username.isNullOrEmpty()) reservedUsernames.remove(service) else reservedUsernames[service] = username
    }

    /** The synced user state (mutes...); changes are made here and then uploaded. */
    var userState: UserState = UserState()
        private set

    /** A copy of the current user state, safe to read while the state changes. */
    val stateCopy: UserState
        get() = synchronized(this) { stateGson.fromJson(stateGson.toJson(userState), UserState::class.java) }

    /** Takes the state the server sent, when it is newer than the one held. */
    fun updateUserState(state: UserState) {
        synchronized(this) {
            if (state.revision >= userState.revision) {
                userState = state
            }
        }
    }

    /** Unmutes the given authors and uploads the changed state. */
    fun unmuteAuthors(authors: List<UserState.MutedAuthor>) {
        val changed = synchronized(this) {
            userState.state.data?.mutedAuthors?.removeAll(authors.toSet()) ?: false
        }
        if (changed) {
            syncUserState()
        }
    }

    /** Unmutes the given source domains and uploads the changed state. */
    fun unmuteSourceDomains(domains: List<String>) {
        val changed = synchronized(this) {
            userState.state.data?.mutedSourceDomains?.removeAll(domains.toSet()) ?: false
        }
        if (changed) {
            syncUserState()
        }
    }

    /**
     * Uploads the state as deflate-compressed form data ("data=<state JSON>"), as the putState
     * endpoint expects; the server's answer (with the new revision) replaces the held state.
     */
    private fun syncUserState() {
        if (!isLoggedIn) {
            return
        }
        val (revision, json) = synchronized(this) { userState.revision to stateGson.toJson(userState.state) }
        val form = "data=" + java.net.URLEncoder.encode(json, "UTF-8")
        val deflated = java.io.ByteArrayOutputStream().also { out ->
            java.util.zip.DeflaterOutputStream(out).use { it.write(form.toByteArray(Charsets.UTF_8)) }
        }.toByteArray()
        val body = deflated.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull())
        FlipboardManager.instance.flapClient.client
            .putUserState(uid.toLongOrNull() ?: 0L, revision, body)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({ updateUserState(it) }, { util.logNonFatal(it, "putState failed") })
    }

    /**
     * Writes [account] to this user's row of the accounts table, as the descriptor and metadata
     * blobs (JSON) plus plain columns. An account without a row id gets a new row, whose id it
     * then takes.
     */
    fun saveAccount(account: Account) {
        FlipboardManager.instance.runDatabaseOperation(ACCOUNTS_TABLE, object : DatabaseOperation() {
            override fun execute() {
                val database = db ?: return
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS $ACCOUNTS_TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, " +
                        "service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, profile TEXT, " +
                        "descriptor BLOB, metaData BLOB)"
                )
                val values = android.content.ContentValues().apply {
                    put("uid", uid)
                    put("service", account.service)
                    put("serviceId", account.userid)
                    put("name", account.name)
                    put("screenName", account.screenname)
                    put("email", account.email)
                    put("profile", account.profileImageUrl)
                    put("descriptor", ui.CoreActionConfig.toJson(account.userService).toByteArray(Charsets.UTF_8))
                    put("metaData", ui.CoreActionConfig.toJson(account.meta).toByteArray(Charsets.UTF_8))
                }
                if (account.id > 0) {
                    values.put("id", account.id)
                    database.insertWithOnConflict(ACCOUNTS_TABLE, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
                } else {
                    val rowId = database.insertOrThrow(ACCOUNTS_TABLE, null, values)
                    account.id = rowId.toInt()
                }
            }
        })
    }

    /** The service accounts of the user (Flipboard, and those linked from other services). */
    val accounts: MutableList<Account> = java.util.concurrent.CopyOnWriteArrayList()

    /** The user's account on [service] ("flipboard", "thanks"...); null when not linked. */
    fun getAccount(service: String): Account? = accounts.firstOrNull { it.service == service }

    /**
     * Takes the service accounts a login answered with: each replaces the account of the same
     * service (or is added) and is written to the accounts table.
     */
    fun updateServices(services: List<flipboard.model.UserService>) {
        for (service in services) {
            val account = Account(this, service)
            accounts.removeAll { it.service == account.service }
            accounts.add(account)
            saveAccount(account)
        }
    }

    /** Whether the user's own account carries an email address. */
    fun hasEmail(): Boolean = !getAccount("flipboard")?.email.isNullOrBlank()

    /** Whether the user's own account has an email address the user confirmed. */
    fun hasVerifiedEmail(): Boolean = hasEmail() && getAccount("flipboard")?.userService?.confirmedEmail == true

    /** Whether the user keeps their follower count off their profile (a synced state setting). */
    fun hidesFollowersCount(): Boolean = synchronized(this) { userState.state.data.hideFollowersCount }

    /** The sections the user follows, in table-of-contents order. */
    val sections: MutableList<Section> = java.util.concurrent.CopyOnWriteArrayList()

    /** The magazines the user contributes to (not owns), as the server lists them. */
    val contributedMagazines: MutableList<flipboard.model.Magazine> = java.util.concurrent.CopyOnWriteArrayList()

    /** This user's own events (items flagged or removed...), for the screens showing them. */
    val eventBus: MessageBus<Any> = MessageBus()

    /**
     * Whether the signed-in user owns a Flipboard profile: a logged-in user that has a profile
     * section of their own among the sections.
     */
    val isProfileOwned: Boolean
        get() = isLoggedIn && sections.any { it.isOwnProfile }

    /** The user's section with [remoteId] (either form, with or without "auth/"); null if none. */
    fun findSection(remoteId: String?): Section? {
        if (remoteId == null) return null
        return sections.firstOrNull { Section.isSameRemoteId(it.remoteId, remoteId) }
    }

    /** The magazine with [remoteId] that the user contributes to; null if the user doesn't. */
    /** The section of the user's list with [remoteId], or null. */
    fun findSectionById(remoteId: String?): Section? = findSection(remoteId)

    /** A copy of the user's state, safe to read or serialize off the user's lock. */
    fun userState(): UserState = stateCopy

    fun findContributedMagazine(remoteId: String?): flipboard.model.Magazine? {
        if (remoteId == null) return null
        return contributedMagazines.firstOrNull { it.remoteid != null && Section.isSameRemoteId(it.remoteid!!, remoteId) }
    }

    /**
     * Adds [section] to the user's sections unless a section with its remote id is there already,
     * and stores it; answers the section the user has now.
     */
    fun addSection(section: Section): Section {
        findSection(section.remoteId)?.let { return it }
        section.position = sections.size
        sections.add(section)
        saveSection(section)
        eventBus.post(SectionAdded(section))
        return section
    }

    /**
     * Fetches fresh content for every section of the user (after a change that affects all
     * feeds, such as a new edition). Sections already refreshing are left alone.
     */
    fun refresh() {
        for (section in sections) {
            SectionRefresher.refresh(section, false, section.isSpecialFeed)
        }
    }

    /**
     * Adds [section] as [addSection] does, for the flow named by [navFrom]. With [sync] the stored
     * copy is written at once; [notify] posts [SectionsChanged] on [eventBus] after the add (the
     * first-launch flow sets it only for the last of a batch). [usageFilter] and [flipFrom] are
     * passed along with the change for usage reports.
     */
    fun addSection(section: Section, sync: Boolean, notify: Boolean, navFrom: String?, usageFilter: Any?, flipFrom: String?): Section {
        val added = addSection(section)
        if (sync) {
            saveSection(added)
        }
        if (notify) {
            eventBus.post(SectionsChanged(navFrom))
        }
        return added
    }

    /** Posted on [eventBus] after a batch of sections was added, with the flow that added them. */
    class SectionsChanged(val navFrom: String?)

    /**
     * The user's table-of-contents section (cover stories), the feed that lists what the user
     * follows; made on first use when the user doesn't follow it yet.
     */
    val tocSection: Section
        get() = findSection(TOC_SECTION_ID) ?: synchronized(this) {
            findSection(TOC_SECTION_ID) ?: tocSectionInstance
        }

    private val tocSectionInstance: Section by lazy { Section(TOC_SECTION_ID, null, null, null, null, false) }

    /**
     * Marks each of the user's sections (and the TOC section) incomplete, so the next look at a
     * section loads it afresh instead of showing what is kept.
     */
    fun clearSectionsCache() {
        for (section in sections) {
            section.setIncomplete(true)
        }
        tocSection.setIncomplete(true)
    }

    /** Posted on [eventBus] when the user got a new section. */
    class SectionAdded(val section: Section)

    /**
     * Takes the magazine [link] points at off the user's contributed magazines, and posts
     * [MagazineLinkRemoved] on [eventBus] when one was there.
     */
    fun removeMagazineLink(link: flipboard.model.FeedSectionLink) {
        val remoteId = link.remoteid ?: return
        val removed = contributedMagazines.filter { it.remoteid != null && Section.isSameRemoteId(it.remoteid!!, remoteId) }
        if (removed.isNotEmpty()) {
            contributedMagazines.removeAll(removed)
            eventBus.post(MagazineLinkRemoved(link))
        }
    }

    /**
     * Posted on [eventBus] when [item] was removed from one of the user's magazines; [messageRes]
     * is the confirmation text to show.
     */
    class MagazineItemRemoved(val item: FeedItem, val messageRes: Int)

    /** Posted on [eventBus] when a magazine link was taken off the user's magazines. */
    class MagazineLinkRemoved(val link: flipboard.model.FeedSectionLink)

    /**
     * Puts the edited [magazine] in place of the one with its remote id, among the magazines the
     * user owns and those the user contributes to, and posts [MagazineUpdated] on [eventBus].
     */
    fun updateMagazine(magazine: flipboard.model.Magazine) {
        val remoteId = magazine.remoteid ?: return
        fun same(m: flipboard.model.Magazine) = m.remoteid != null && Section.isSameRemoteId(m.remoteid!!, remoteId)
        magazines = magazines.map { if (same(it)) magazine else it }
        for (i in contributedMagazines.indices) {
            if (same(contributedMagazines[i])) contributedMagazines[i] = magazine
        }
        eventBus.post(MagazineUpdated(magazine))
    }

    /** Posted on [eventBus] when a magazine's title, description or privacy was edited. */
    class MagazineUpdated(val magazine: flipboard.model.Magazine)

    /** The user's own or contributed magazine whose flip target is [magazineTarget]; null if none. */
    fun getMagazineByTarget(magazineTarget: String?): flipboard.model.Magazine? {
        if (magazineTarget == null) return null
        return (magazines + contributedMagazines).firstOrNull { it.magazineTarget == magazineTarget }
    }

    /** The user's own or contributed magazine with [remoteId] (either form); null if none. */
    fun getMagazineById(remoteId: String?): flipboard.model.Magazine? {
        if (remoteId == null) return null
        return (magazines + contributedMagazines).firstOrNull { it.remoteid != null && Section.isSameRemoteId(it.remoteid!!, remoteId) }
    }

    /**
     * Whether [item] is muted for this user: its source domain or its author is muted. With
     * [ignoreAuthorMutes] (feeds the user doesn't curate, like cover stories, boards and topics)
     * only source domains count.
     */
    fun isMuted(item: FeedItem, ignoreAuthorMutes: Boolean): Boolean {
        val data = synchronized(this) { userState.state.data } ?: return false
        val domain = item.sourceDomain
        if (domain != null && data.mutedSourceDomains?.contains(domain) == true) {
            return true
        }
        if (ignoreAuthorMutes) {
            return false
        }
        val username = item.authorUsername ?: return false
        return data.mutedAuthors?.any { it.authorUsername == username && (it.serviceName == null || it.serviceName == item.service) } == true
    }

    /**
     * Stores [section] in this user's row of the sections table: the descriptor (its TocSection as
     * JSON), its position and its local id, which a new section gets here. Its metadata is stored
     * alongside by the section manager.
     */
    fun saveSection(section: Section) {
        flipboard.io.SectionManager.saveMeta(section)
        FlipboardManager.instance.runDatabaseOperation(SECTIONS_TABLE, object : DatabaseOperation() {
            override fun execute() {
                val database = db ?: return
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS $SECTIONS_TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, " +
                        "remoteId TEXT, pos INTEGER, descriptor BLOB)"
                )
                val values = android.content.ContentValues().apply {
                    put("uid", uid)
                    put("remoteId", section.remoteId)
                    put("pos", section.position)
                    put("descriptor", ui.CoreActionConfig.toJson(section.tocSection).toByteArray(Charsets.UTF_8))
                }
                if (section.localId > 0) {
                    values.put("id", section.localId)
                    database.insertWithOnConflict(SECTIONS_TABLE, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
                } else {
                    section.localId = database.insertOrThrow(SECTIONS_TABLE, null, values).toInt()
                }
            }
        })
    }

    /** Whether the user has a session with the server (is signed in), so user calls can be made. */
    fun hasValidToken(): Boolean = isLoggedIn

    /** The user's section with [sectionId]; null if the user has none. */
    fun getSectionById(sectionId: String?): Section? = findSection(sectionId)

    /** A read-only user (the signed-out one) can read but not comment, like or flip. */
    fun isReadOnly(): Boolean = !isLoggedIn

    /** Whether this is the signed-out user. */
    fun isLoggedOut(): Boolean = !isLoggedIn

    /**
     * The user's section with [remoteId], or else a new section with that id and the given
     * details, which is not added to the user's sections (following it is a separate step).
     */
    fun findOrCreateSection(
        remoteId: String,
        feedType: String?,
        title: String?,
        service: String?,
        imageUrl: String?,
        isPrivate: Boolean
    ): Section = findSection(remoteId) ?: Section(remoteId, feedType, title, service, imageUrl, isPrivate)

    /** The same as [findOrCreateSection], under the name navigation code uses. */
    fun getOrCreateSection(
        remoteId: String,
        feedType: String?,
        title: String?,
        service: String?,
        imageUrl: String?,
        isPrivate: Boolean
    ): Section = findOrCreateSection(remoteId, feedType, title, service, imageUrl, isPrivate)

    /** Whether the user has signed in to (linked an account of) the service [service]. */
    fun isLinked(service: String?): Boolean = service != null && getAccount(service) != null

    /** Whether the user is signed in to [service] (has an account linked for it). */
    fun isLoggedIn(service: String?): Boolean = isLinked(service)

    /**
     * Whether section tiles show the images the briefing feed picked for them rather than the
     * sections' own: so in the Briefing edition of the app.
     */
    fun usesBriefingImages(): Boolean = FlipboardManager.instance.isBriefingPlus()

    /** Whether this user has ever liked an item; kept in the settings, per user. */
    val hasLikedItem: Boolean
        get() = flipboard.service.FlipboardManager.instance.sharedPreferences.getBoolean(LIKED_FLAG_PREFIX + uid, false)

    /** Notes that the user liked an item (once set, the flag stays). */
    fun setLikedFlag(liked: Boolean) {
        if (liked && !hasLikedItem) {
            flipboard.service.FlipboardManager.instance.sharedPreferences.edit().putBoolean(LIKED_FLAG_PREFIX + uid, true).apply()
        }
    }

    /** A user for the numeric account id the server gives. */
    constructor(userId: Long) : this(userId.toString())

    /** The numeric account id of this user; 0 for the signed-out user. */
    val userId: Long
        get() = uid.toLongOrNull() ?: 0L

    /** The account id of this user as the server writes it in author fields (same as [uid]). */
    val userid: String
        get() = uid

    /** The magazine of this user that flips go to under [magazineTarget]; null when none is. */
    fun getMagazine(magazineTarget: String?): flipboard.model.Magazine? =
        if (magazineTarget == null) null else magazines.firstOrNull { it.magazineTarget == magazineTarget || it.remoteid == magazineTarget }

    /** The service accounts (the app's own and linked ones) the server lists for this user. */
    @Volatile
    var myServices: List<flipboard.model.UserService> = emptyList()

    /** The magazines this user owns, as the server lists them. */
    @Volatile
    var magazines: List<flipboard.model.Magazine> = emptyList()

    /**
     * State changed while signed out (follows, mutes...) that still has to be uploaded to the
     * account the user signs in to or creates; null when there is none.
     */
    @Volatile
    var pendingState: UserState? = null

    /** Whether this user's local state was uploaded to the server since it was installed. */
    @Volatile
    var upsynced: Boolean = false

    /** Whether there is signed-out state still waiting for upload. */
    fun hasPendingState(): Boolean = pendingState != null

    /** Runs [block], which marks the upload of this user's state, under the user's lock. */
    fun runUpsync(block: () -> Boolean): Boolean = synchronized(this) { block() }

    /**
     * Uploads [state] to the server, and takes the stored state it answers with. Errors reach the
     * subscriber.
     */
    fun upsyncState(state: UserState): io.reactivex.Observable<UserState> =
        FlipboardManager.instance.flapClient.putUserState(state)
            .doOnNext { stored -> updateUserState(stored) }

    /** Forgets the synced and pending state of this user (a fresh account starts clean). */
    fun clearUserState() {
        synchronized(this) {
            userState = UserState()
            pendingState = null
            upsynced = false
        }
    }

    /** Stages of a sync of this user's account data with the server. */
    enum class SyncState {
        SYNC_STARTED, SYNC_SUCCEEDED, SYNC_FAILED
    }

    private val syncListeners: MutableList<(User, SyncState, Any?) -> Unit> =
        java.util.concurrent.CopyOnWriteArrayList()

    /** The stage of the last sync; null before the first one. */
    @Volatile
    var syncState: SyncState? = null
        private set

    /**
     * Calls [listener] on each stage of this user's syncs, with the user, the stage and what the
     * stage produced (the server's account data when it succeeded, the error when it failed).
     */
    fun addSyncListener(listener: (User, SyncState, Any?) -> Unit) {
        syncListeners.add(listener)
    }

    fun removeSyncListener(listener: (User, SyncState, Any?) -> Unit) {
        syncListeners.remove(listener)
    }

    private fun notifySync(state: SyncState, result: Any?) {
        syncState = state
        syncListeners.forEach { it(this, state, result) }
    }

    /**
     * Fetches this user's account data (services, magazines, state) from the server and takes it.
     * Listeners hear SYNC_STARTED, then SYNC_SUCCEEDED or SYNC_FAILED.
     */
    fun sync() {
        notifySync(SyncState.SYNC_STARTED, null)
        FlipboardManager.instance.flapClient.api.getUserInfo(userState.revision)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({ info ->
                if (info != null && info.success) {
                    val data = info.userInfo ?: info
                    myServices = data.myServices
                    magazines = data.magazines
                    notifySync(SyncState.SYNC_SUCCEEDED, info)
                } else {
                    notifySync(SyncState.SYNC_FAILED, info?.errormessage)
                }
            }, { error -> notifySync(SyncState.SYNC_FAILED, error) })
    }

    companion object {
        /** Remote id of the table-of-contents (cover stories) section. */
        const val TOC_SECTION_ID = "auth/flipboard/coverstories"

        private const val LIKED_FLAG_PREFIX = "user_has_liked_item_"

        /** The table that keeps the user's sections. */
        const val SECTIONS_TABLE = "sections"

        /** Events about the user's sections and state (favorites changed, follows...). */
        val eventBus: MessageBus<UserHolder> = MessageBus()

        /** The table that keeps the user's service accounts. */
        const val ACCOUNTS_TABLE = "accounts"

        private val stateGson = com.google.gson.Gson()

        const val SIGNED_OUT_UID = "0"
    }
}
