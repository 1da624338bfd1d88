/*
 * Holds one account's identity, its synced server state, the sections it follows, its linked
 * service accounts and its magazines, and announces changes to them. The signed-in, guest,
 * anonymous and read-only answers all come from uid and anonymousAccount. Edits to userState are
 * made under the user's lock; syncUserState then uploads the data, and the server's answer returns
 * through updateUserState, which keeps only a revision at least as new as the one held. Sections
 * and accounts live in copy-on-write lists and are written to SQLite tables on the database thread
 * through onTable and writeRow. Changes are posted on the instance buses and the shared companion
 * User.eventBus, and sync() reports its stages to registered listeners.
 */
package flipboard.service

import app.events.MessageBus
import flipboard.model.FeedItem
import flipboard.model.UserState
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Collections

/**
 * The account the app is running for. A user with [uid] "0" is the signed-out user before the
 * server gave it an account; with [anonymousAccount] it holds the account the server made for the
 * signed-out reader, which is not signed in.
 */
class User(val uid: String, private val anonymousAccount: Boolean = false) {
    /**
     * Both conditions must hold: the server gave an id (uid is not SIGNED_OUT_UID) and the account
     * is not the anonymous one. For example, uid "0" gives false, uid "123" with anonymousAccount
     * gives false, and uid "123" without it gives true. Every logged-out, guest, anonymous and
     * read-only check in this class is the negation of this one.
     */
    val isLoggedIn: Boolean
        get() = hasUserId() && !anonymousAccount

    /** The same as [isLoggedOut], for callers that read it as a property. */
    val isLoggedOut: Boolean
        /**
         * The property's JVM getter would be named isLoggedOut(), the same signature as the
         * function isLoggedOut() further down. This annotation gives the getter a different JVM
         * name so both members can exist.
         */
        @JvmName("getLoggedOutFlag") get() = !isLoggedIn

    /**
     * Whether this user's profile is private (only approved followers see it). Kept on the device
     * per user, as the server last reported it.
     */
    var isPrivate: Boolean
        get() = FlipboardManager.instance.sharedPreferences.getBoolean("pref_private_profile_$uid", false)
        set(value) {
            // The key carries the uid, so each account on the device keeps its own flag, and an
            // account that never set it reads false. apply() writes the change in the background,
            // while later reads through the same preferences object see the new value at once.
            FlipboardManager.instance.sharedPreferences.edit().putBoolean("pref_private_profile_$uid", value).apply()
        }

    /** Whether [section] belongs to this user (a magazine, board or profile of their own). */
    fun isSectionMine(section: Section): Boolean = section.isOwnedBy(this)

    /** A guest: the signed-out user, who reads without an account and cannot follow. */
    val isGuest: Boolean
        get() = !isLoggedIn

    /** Whether the user already made a personalized board of their own (a customized topic). */
    val isPersonalized: Boolean
        get() = sections.any { it.isBoard() && it.isOwnedBy(this) }

    /** Whether the server muted this account: it may read, but its follow buttons are hidden. */
    val isMuted: Boolean
        get() = synchronized(this) { userState.state.data.muted }

    /** True for the signed-out user, who has no account of their own. */
    val isAnonymous: Boolean
        /**
         * As with isLoggedOut, the annotation keeps this getter's JVM name from clashing with the
         * function isAnonymous() declared just below.
         */
        @JvmName("getAnonymousFlag") get() = !isLoggedIn

    /** The same as [isAnonymous], for callers that ask with a call. */
    fun isAnonymous(): Boolean = !isLoggedIn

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
        /**
         * setPinnedItem calls this on the main thread when the server answers with success.
         */
        fun onSuccess()
        /**
         * Called on the main thread when the server answers without success or the request fails.
         * When the target is null it is called at once, on the caller's thread, and no request is
         * sent.
         */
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
        /**
         * Null entries are dropped before anything else. For example, ["a.com", null] becomes
         * ["a.com"].
         */
        val domains = sourceDomains.filterNotNull()
        /**
         * An empty or all-null list returns here, so neither an unmute nor an event happens.
         */
        if (domains.isEmpty()) {
            return
        }
        /**
         * This uploads the state only when a domain was actually in the muted list.
         */
        unmuteSourceDomains(domains)
        /**
         * The event is posted even when none of the domains were muted, so listeners refresh for
         * every non-empty request.
         */
        userUpdates.post(SourcesUnmuted(domains))
    }

    /** Posted on [userUpdates] when the given source domains were unmuted. */
    class SourcesUnmuted(val sourceDomains: List<String>)

    /** Ids of the items the user hid; feeds show a placeholder in their place. */
    private val hiddenItemIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** The username this user holds on each service, by service name ("flipboard"...). */
    private val reservedUsernames: MutableMap<String, String> = Collections.synchronizedMap(HashMap())

    /**
     * An item without an id is never reported as hidden, which matches hideItem ignoring such
     * items.
     */
    fun isItemHidden(item: FeedItem): Boolean = item.id?.let { it in hiddenItemIds } ?: false

    /**
     * Hides [item] for this user. Items without an id can't be matched later, so they are
     * ignored; hiding an item twice posts one event.
     */
    fun hideItem(item: FeedItem) {
        // An item without an id is dropped here, because isItemHidden could never match it later.
        val id = item.id ?: return
        // add returns false when the id is already in the set, so hiding the same item a second
        // time posts nothing.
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
        // A null or empty username removes the entry, so getReservedUsername then answers null for
        // that service instead of an empty name.
        if (username.isNullOrEmpty()) reservedUsernames.remove(service) else reservedUsernames[service] = username
    }

    /** The synced user state (mutes...); changes are made here and then uploaded. */
    var userState: UserState = UserState()
        /**
         * Only this class assigns the state: updateUserState with a newer revision,
         * clearUserState, and updateUserId when it hands the state to the new user.
         */
        private set

    /** A copy of the current user state, safe to read while the state changes. */
    val stateCopy: UserState
        get() = synchronized(this) { stateGson.fromJson(stateGson.toJson(userState), UserState::class.java) }

    /**
     * Takes the state the server sent, when it is newer than the one held. With null, the state
     * is fetched afresh from the server (after the user got a new account id) and then taken.
     */
    fun updateUserState(state: UserState?) {
        // Null is a request to fetch the state again rather than to clear it. fetchUserState(null)
        // asks the server without a base revision.
        if (state == null) {
            fetchUserState(null)
            return
        }
        synchronized(this) {
            // An equal revision also replaces the held state. An older one is dropped: if revision
            // 5 is held and a late answer with revision 4 arrives, it is ignored.
            if (state.revision >= userState.revision) {
                userState = state
            }
        }
    }

    /**
     * Runs [change], an edit of data kept with the user's state (such as the synced fields of a
     * followed section), under the user's lock; when it reports a change, the next [syncChanges]
     * uploads the state.
     */
    fun updateUserState(change: () -> Boolean) {
        // The edit runs under the same lock that the state's readers and uploads use, so none of
        // them sees a half-made change. Only a true result marks the state for upload.
        val changed = synchronized(this) { change() }
        if (changed) {
            stateChanged = true
        }
    }

    /** Whether a change to the state is waiting for [syncChanges] to upload it. */
    @Volatile
    private var stateChanged = false

    /**
     * Writes what changed since the last call: each section's pending meta data and items, and the
     * user state when it was changed through [updateUserState].
     */
    fun syncChanges() {
        // Every section gets saveAndSync(false), whether or not the user state changed.
        for (section in sections) {
            section.saveAndSync(false)
        }
        // The flag is cleared before the upload starts. A change made while the upload runs sets
        // it again and is sent on the next call instead of being lost.
        if (stateChanged) {
            stateChanged = false
            syncUserState()
        }
    }

    /** Whether this user holds a state that came from the server (revision above 0). */
    fun hasUserState(): Boolean = synchronized(this) { userState.revision > 0 }

    /**
     * Called with the state revision a feed reported: when the server holds a newer one than this
     * user, it is fetched and taken.
     */
    fun checkUserStateRevision(revision: Int) {
        // The revision is read under the lock, and the fetch is started outside it. For example, a
        // feed reporting 7 while 5 is held fetches the state newer than 5; a reported 5 or lower
        // does nothing.
        val current = synchronized(this) { userState.revision }
        if (revision > current) {
            fetchUserState(current)
        }
    }

    /** Fetches the user state from the server (newer than [revision], when given) and takes it. */
    private fun fetchUserState(revision: Int?) {
        // Signed-out and anonymous users never fetch. The answer goes through updateUserState's
        // revision check, and a failure is only logged.
        if (!isLoggedIn) {
            return
        }
        FlipboardManager.instance.flapClient.client
            .getUserState(revision)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({ state -> updateUserState(state) }, { util.logNonFatal(it, "getState failed") })
    }

    /**
     * Set when the user's magazines changed on the server (an item was added or removed), so the
     * list held here may be stale; cleared once it is fetched again.
     */
    @Volatile
    var magazinesStale: Boolean = false

    /** Marks whether the user's magazines changed on the server (see [magazinesStale]). */
    fun setMagazinesChanged(changed: Boolean) {
        // sync() also sets this to false when it takes a fresh magazine list.
        magazinesStale = changed
    }

    /**
     * Marks the user's magazines as changed on the server; with [refetchNow] they are fetched
     * again at once (a sync), otherwise on the next sync.
     */
    fun setMagazinesDirty(refetchNow: Boolean) {
        // The flag is set even when refetchNow is false. A later successful sync() clears it when
        // it takes the magazines.
        magazinesStale = true
        if (refetchNow) {
            // A full account sync, which also refreshes services and state, not only magazines.
            sync()
        }
    }

    /** Stops following [section] (see [unfollow]), by the name the item menus use. */
    fun unfollowSection(section: Section, sync: Boolean, navFrom: String?, adMetric: String?, ad: Any?) =
        unfollow(section, sync, navFrom, adMetric, ad)

    /**
     * Mutes the source domain [domain] ("example.com"): its items are hidden from the user's
     * feeds. The changed state is uploaded.
     */
    fun muteDomain(domain: String?) {
        // Null, empty or whitespace-only domains are ignored, with no state change and no upload.
        if (domain.isNullOrBlank()) return
        val changed = synchronized(this) {
            val data = userState.state.data
            // The muted-domain list is created on first use and stored in the state data, so later
            // reads find the same list.
            val domains = data.mutedSourceDomains ?: mutableListOf<String>().also { data.mutedSourceDomains = it }
            // A domain that is already muted reports no change, so nothing is uploaded for a
            // duplicate mute.
            if (domain in domains) false else domains.add(domain)
        }
        if (changed) {
            // The upload runs outside the lock; syncUserState takes the lock again only to read
            // the revision and the data.
            syncUserState()
        }
    }

    /**
     * Mutes the author of [author] (a profile link): their items are hidden from the user's
     * feeds. The changed state is uploaded.
     */
    fun muteAuthor(author: flipboard.model.FeedSectionLink) {
        // Built from the link's service, user id, username and title. Whether it counts as a
        // duplicate below depends on MutedAuthor's equality.
        val muted = UserState.MutedAuthor(author.service, author.userID, author.username, author.title)
        val changed = synchronized(this) {
            val data = userState.state.data
            val authors = data.mutedAuthors ?: mutableListOf<UserState.MutedAuthor>().also { data.mutedAuthors = it }
            // Only a newly added author makes changed true and leads to an upload.
            if (muted in authors) false else authors.add(muted)
        }
        if (changed) {
            syncUserState()
        }
    }

    /** Pins the item [itemId] to the top of the magazine [magazineTarget]; [callback] hears the outcome. */
    fun pinItem(magazineTarget: String?, itemId: String?, callback: Callback) {
        // A null item id is sent as the same empty id that unpinItem sends.
        setPinnedItem(magazineTarget, itemId ?: "", callback)
    }

    /** Unpins the pinned item of the magazine [magazineTarget]; [callback] hears the outcome. */
    fun unpinItem(magazineTarget: String?, callback: Callback) {
        setPinnedItem(magazineTarget, "", callback)
    }

    private fun setPinnedItem(magazineTarget: String?, itemId: String, callback: Callback) {
        // With no target the failure is reported synchronously and no request goes out.
        if (magazineTarget == null) {
            callback.onFailure()
            return
        }
        // The request runs on the io scheduler, and the result is delivered on the main thread, so
        // both callback methods run there.
        FlipboardManager.instance.flapClient.client
            .setPinnedItem(magazineTarget, itemId)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ response -> if (response.success) callback.onSuccess() else callback.onFailure() }, { callback.onFailure() })
    }

    /**
     * Whether this account may not like items (the server muted it: it may read, but not like,
     * follow or post).
     */
    fun hasLikesDisabled(): Boolean = synchronized(this) { userState.state.data.muted }

    /** Whether the app runs as the briefing edition, where following opens the section instead. */
    val isBriefingPlus: Boolean
        get() = FlipboardManager.instance.isBriefingPlus()

    /** Stops following [section] (see [unfollow]), from the place [navFrom] (an ad's, when [ad]). */
    fun unfollowFromSource(section: Section, sync: Boolean, navFrom: String?, adMetric: String?, ad: Any?) =
        unfollow(section, sync, navFrom, adMetric, ad)

    /** Whether the user's profile is private (the same as [isPrivate]). */
    val privateProfile: Boolean
        get() = isPrivate

    /**
     * The magazines the user can flip into: their own, then those they contribute to (each
     * once, by remote id).
     */
    val allMagazines: List<flipboard.model.Magazine>
        get() = (magazines + contributedMagazines).distinctBy { it.remoteid ?: it.magazineTarget }

    /** Whether the user has an account id on the server (signed in, or the signed-out reader's anonymous one). */
    fun hasUserId(): Boolean = uid != SIGNED_OUT_UID

    /** Whether the user is signed in to the service [service] ("twitter"...). */
    fun isLoggedInToService(service: String?): Boolean = isLoggedIn(service)

    /**
     * Adopts the account id [newUid] the server gave the signed-out reader: a user with that id,
     * keeping this user's sections, services, magazines and state, becomes the current user.
     */
    fun updateUserId(newUid: String) {
        // Adopting the id this user already has does nothing, so no second user object is made.
        if (newUid == uid) {
            return
        }
        // The new user is marked as the anonymous account, so isLoggedIn stays false for it even
        // though hasUserId becomes true.
        val newUser = User(newUid, anonymousAccount = true)
        // The section and account objects are shared, not copied; the new user's lists hold the
        // same instances.
        newUser.sections.addAll(sections)
        newUser.accounts.addAll(accounts)
        newUser.myServices = myServices
        // The services and magazine lists are handed over by reference; both are immutable List
        // values reassigned as a whole elsewhere in this class.
        newUser.magazines = magazines
        // This user's lock guards the state being read. The new user is not yet visible to other
        // threads, so its fields are set without its own lock.
        synchronized(this) {
            newUser.userState = userState
            newUser.pendingState = pendingState
        }
        // From here the manager serves the new user; this instance keeps its data but is no longer
        // the current user.
        FlipboardManager.instance.setUser(newUser)
    }

    /** Unmutes the given authors and uploads the changed state. */
    fun unmuteAuthors(authors: List<UserState.MutedAuthor>) {
        // A missing data object or muted list gives false. removeAll is true only when at least
        // one author was there, and only then is the state uploaded.
        val changed = synchronized(this) {
            userState.state.data?.mutedAuthors?.removeAll(authors.toSet()) ?: false
        }
        if (changed) {
            syncUserState()
        }
    }

    /** Unmutes the given source domains and uploads the changed state. */
    fun unmuteSourceDomains(domains: List<String>) {
        // Same pattern as unmuteAuthors: the state is uploaded only when at least one of the
        // domains was actually muted.
        val changed = synchronized(this) {
            userState.state.data?.mutedSourceDomains?.removeAll(domains.toSet()) ?: false
        }
        if (changed) {
            syncUserState()
        }
    }

    /**
     * Uploads the state's data as deflate-compressed form data ("data=<data JSON>"), as the putState
     * endpoint expects; the server's answer (with the new revision) replaces the held state.
     */
    private fun syncUserState() {
        // Only a signed-in user uploads; state changed by a signed-out or anonymous user stays
        // local.
        if (!isLoggedIn) {
            return
        }
        // The revision and the JSON are read together under the lock, so the upload sends data
        // that matches the revision it names.
        val (revision, json) = synchronized(this) { userState.revision to stateGson.toJson(userState.state.data) }
        // The data JSON becomes the single URL-encoded form field "data", encoded as UTF-8.
        val form = "data=" + java.net.URLEncoder.encode(json, "UTF-8")
        // The whole form is deflate-compressed, and the use block closes the deflater so its last
        // bytes reach the buffer before toByteArray runs.
        val deflated = java.io.ByteArrayOutputStream().also { out ->
            java.util.zip.DeflaterOutputStream(out).use { it.write(form.toByteArray(Charsets.UTF_8)) }
        }.toByteArray()
        // The body is declared as form data even though its bytes are the compressed form.
        val body = deflated.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull())
        // A uid that isn't numeric is sent as 0. The server's answer goes back through
        // updateUserState, so an answer older than the held revision is dropped.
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
        // The work is queued on the database thread, so account.id is set only after that work
        // runs, not when saveAccount returns.
        onTable(ACCOUNTS_TABLE) { database ->
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS $ACCOUNTS_TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, " +
                    "service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, profile TEXT, " +
                    "descriptor BLOB, metaData BLOB)"
            )
            // One row per account, with uid tying it to this user. The userService and meta
            // objects are stored as UTF-8 JSON blobs beside the plain columns.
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
            // With an id above 0 the existing row is replaced; otherwise a new row is inserted and
            // its id stored on the account (see writeRow).
            account.id = writeRow(database, ACCOUNTS_TABLE, account.id, values)
        }
    }

    /** The service accounts of the user (Flipboard, and those linked from other services). */
    val accounts: MutableList<Account> = java.util.concurrent.CopyOnWriteArrayList()

    /**
     * Stores [account] as the user's account for its service, replacing the one held before;
     * null changes nothing.
     */
    fun setAccount(account: Account?) {
        // Any other account of the same service is dropped, but the passed instance itself is kept
        // (identity check), so it is neither removed nor added twice.
        if (account == null) return
        accounts.removeAll { it.service == account.service && it !== account }
        if (!accounts.contains(account)) accounts.add(account)
        // The row written is the one of the account's own id, or a new row when that id is not
        // above 0.
        saveAccount(account)
    }

    /** Removes the user's account for [service], here and in the stored accounts. */
    fun removeAccount(service: String) {
        // The account leaves both the in-memory list and this user's rows for that service in the
        // table.
        accounts.removeAll { it.service == service }
        // The delete is queued on the database thread, like every write in this class.
        deleteRows(ACCOUNTS_TABLE, "uid = ? AND service = ?", arrayOf(uid, service))
    }

    /** The user's own (Flipboard service) account; null when the user has none. */
    fun getPrimaryAccount(): Account? = getAccount("flipboard")

    /**
     * Whether at least [intervalMillis] have passed since the user's cover stories were last
     * fetched, so a timed refresh is due.
     */
    fun isIntervalDue(intervalMillis: Long): Boolean =
        System.currentTimeMillis() - coverStories.lastUpdateTime >= intervalMillis

    /**
     * The section with [remoteId] among the user's sections; a section of that id is made and
     * added when the user has none.
     */
    fun sectionById(remoteId: String): Section =
        findSection(remoteId) ?: addSection(Section(remoteId, null, remoteId, null, null, false))

    /** Stores the user's state (the same as [saveUser]). */
    fun save() {
        saveUser()
    }

    /** The user's account on [service] ("flipboard", "thanks"...); null when not linked. */
    fun getAccount(service: String): Account? = accounts.firstOrNull { it.service == service }

    /**
     * Takes the service accounts a login answered with: each replaces the account of the same
     * service (or is added) and is written to the accounts table.
     */
    fun updateServices(services: List<flipboard.model.UserService>) {
        // Each service in the answer replaces whatever account of that service is held, or is
        // added when none is.
        for (service in services) {
            val account = Account(this, service)
            // The new account takes the row id of the one it replaces, so saveAccount overwrites
            // that row instead of leaving a second row for the same service.
            accounts.firstOrNull { it.service == account.service }?.let { account.id = it.id }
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

    /** The ids of the authors the user muted. */
    val mutedAuthors: List<String>
        get() = synchronized(this) { userState.state.data.mutedAuthors?.mapNotNull { it.authorID } ?: emptyList() }

    /** What happened to an item in a [UserEvent]. */
    enum class EventType {
        /** The user flagged (reported) the item. */
        FLAGGED_ITEM,
        /** The user deleted their comment on the item. */
        DELETED_COMMENT,
        /** The user said they want less like the item ("show less"). */
        DISINTEREST,
        /** The user reported the item as off topic for its feed. */
        OFF_TOPIC,
    }

    /** Posted on [eventBus] when the user did [type] to [item]. */
    class UserEvent(val type: EventType, val item: FeedItem)

    /** Same as [setMagazinesChanged]: marks the user's magazine list as changed, to be fetched again. */
    fun markMagazinesChanged(changed: Boolean) = setMagazinesChanged(changed)

    /** This user's own events (items flagged or removed...), for the screens showing them. */
    val eventBus: MessageBus<Any> = MessageBus()

    /** A change the user made to one of their items (edited or removed), by the item's id. */
    open class ItemChange(val itemId: String)

    /** The user's item [itemId] was changed; [item] is its new content. */
    class ItemUpdated(itemId: String, val item: FeedItem) : ItemChange(itemId)

    /** The user's item [itemId] was removed. */
    class ItemRemoved(itemId: String) : ItemChange(itemId)

    /** The changes the user makes to their items, for the feeds showing them. */
    val itemChanges: MessageBus<ItemChange> = MessageBus()

    /**
     * Whether the signed-in user owns a Flipboard profile: a logged-in user that has a profile
     * section of their own among the sections.
     */
    val isProfileOwned: Boolean
        get() = isLoggedIn && sections.any { it.isOwnProfile }

    /** The user's section with [remoteId] (either form, with or without "auth/"); null if none. */
    fun findSection(remoteId: String?): Section? {
        if (remoteId == null) return null
        // The first match in list order wins; isSameRemoteId decides whether two ids count as the
        // same.
        return sections.firstOrNull { Section.isSameRemoteId(it.remoteId, remoteId) }
    }

    /** The magazine with [remoteId] that the user contributes to; null if the user doesn't. */
    /** The section of the user's list with [remoteId], or null. */
    fun findSectionById(remoteId: String?): Section? = findSection(remoteId)

    /** Whether [section] is among the sections the user follows. */
    fun isFollowingSection(section: Section): Boolean = findSection(section.remoteId) != null

    /** Whether [section] is among the sections the user follows, the same as [isFollowingSection]. */
    fun isFollowing(section: Section): Boolean = isFollowingSection(section)

    /** Stops following [section] (see [unfollow]), storing the change. */
    fun unfollowSection(section: Section) {
        unfollow(section)
    }

    /** Whether the user contributes to (but doesn't own) the magazine flipped to under [magazineTarget]. */
    fun isContributor(magazineTarget: String): Boolean =
        contributedMagazines.any { it.magazineTarget == magazineTarget }

    /** The user's account on [service] (the same as [getAccount]). */
    fun findAccount(service: String): Account? = getAccount(service)

    /**
     * Whether [item] was flagged away by the user: flagging hides it, and a muted source (or,
     * unless [ignoreAuthorMutes], author) keeps it out too (see [shouldHideItem]).
     */
    fun isFlagged(item: FeedItem, ignoreAuthorMutes: Boolean): Boolean = shouldHideItem(item, ignoreAuthorMutes)

    /** Ids of the users this user blocked, as the block list was last loaded or changed. */
    private val blockedUserIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** Records that the users [userIds] are blocked ([blocked]) or no longer blocked. */
    fun setBlocked(userIds: Collection<String>, blocked: Boolean) {
        // Blocking adds the ids and unblocking removes them; repeating either call changes nothing
        // further.
        if (blocked) blockedUserIds.addAll(userIds) else blockedUserIds.removeAll(userIds.toSet())
    }

    /** Whether the block list was asked for from the server already (see [isBlocked]). */
    private val blockedUsersRequested = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Whether the user blocked the user [userId]; false for a null id. The first call of a
     * signed-in user loads the block list from the server in the background; until it arrives
     * only the blocks recorded with [setBlocked] count.
     */
    fun isBlocked(userId: String?): Boolean {
        // compareAndSet lets only one caller start the request. Signed-out and anonymous users
        // never start it, and only a failure resets the flag so that a later check asks again.
        if (isLoggedIn && blockedUsersRequested.compareAndSet(false, true)) {
            // Each entry's id is its userID, or else the part of remoteid after the last "%2F".
            // For example, "a%2Fb%2F42" gives "42", and an id without "%2F" is kept whole.
            FlipboardManager.instance.flapClient.client.getBlockedUsers("flipboard")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe({ response ->
                    setBlocked(response.items.mapNotNull { it.userID ?: it.remoteid?.substringAfterLast("%2F") }, true)
                }, { error ->
                    // Asked again on the next check.
                    blockedUsersRequested.set(false)
                    // The flag was reset just above, so the next isBlocked call asks the server
                    // again.
                    util.Logger.main.warn("block list not loaded: %s", error)
                })
        }
        // The answer comes from the set as it is now; the first call returns before the background
        // load has added anything.
        return userId != null && userId in blockedUserIds
    }

    /** Whether no one is signed in (the signed-out user). */
    val isLoggedOutUser: Boolean
        get() = !isLoggedIn

    /** Whether the user may invite contributors to the magazine flipped to under [magazineTarget]: it is one of theirs. */
    fun canInvite(magazineTarget: String): Boolean = getMagazineByTarget(magazineTarget) != null

    /** A copy of the user's state, safe to read or serialize off the user's lock. */
    fun userState(): UserState = stateCopy

    /**
     * Null matches nothing, and contributed magazines without a remote id are skipped.
     */
    fun findContributedMagazine(remoteId: String?): flipboard.model.Magazine? {
        if (remoteId == null) return null
        return contributedMagazines.firstOrNull { it.remoteid != null && Section.isSameRemoteId(it.remoteid!!, remoteId) }
    }

    /**
     * Adds [section] to the user's sections unless a section with its remote id is there already,
     * and stores it; answers the section the user has now.
     */
    fun addSection(section: Section): Section {
        // When a section with that id is already followed, it is returned as it is. The passed
        // section is not added, and nothing is saved or posted.
        findSection(section.remoteId)?.let { return it }
        // A new section goes to the end: its position is the list size before the add, so with
        // three sections it gets position 3.
        section.position = sections.size
        sections.add(section)
        // The section is added to the list first, because saveSection only writes a row for a
        // section that is in the list (identity check).
        saveSection(section)
        eventBus.post(SectionAdded(section))
        // Following a section is adding it, so the screens showing it refresh their follow state.
        User.eventBus.post(FollowingChanged(this, section))
        // This is the argument itself here; the early return above gives back the section that was
        // already followed.
        return section
    }

    /**
     * Fetches fresh content for every section of the user (after a change that affects all
     * feeds, such as a new edition). Sections already refreshing are left alone.
     */
    fun refresh() {
        for (section in sections) {
            // Each section passes its own isSpecialFeed value along with the refresh.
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
        // The result may be a section that was already followed rather than the argument, and the
        // later steps act on that section.
        val added = addSection(section)
        if (sync) {
            // addSection has already queued a save; sync queues another one for the same section.
            saveSection(added)
        }
        // Two different events go out: this class's SectionsChanged carrying navFrom on the user's
        // bus, and the package's SectionsChanged on the shared companion bus.
        if (notify) {
            eventBus.post(SectionsChanged(navFrom))
            User.eventBus.post(flipboard.service.SectionsChanged(this, false))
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
            // The second look under the lock keeps two threads from getting different answers when
            // the TOC section is being followed at the same moment. When it is not followed, the
            // single lazily made instance is used, and it is not in sections.
            findSection(TOC_SECTION_ID) ?: tocSectionInstance
        }

    /**
     * Made once per user on first use. It is not added to the user's sections and gets no row of
     * its own.
     */
    private val tocSectionInstance: Section by lazy { Section(TOC_SECTION_ID, null, null, null, null, false) }

    /**
     * Marks each of the user's sections (and the TOC section) incomplete, so the next look at a
     * section loads it afresh instead of showing what is kept.
     */
    fun clearSectionsCache() {
        for (section in sections) {
            // Only the flag is set; the next look at the section does the reload.
            section.setIncomplete(true)
        }
        // The TOC section may not be in sections (see tocSection), so it is marked on its own;
        // when it is followed it is simply marked twice.
        tocSection.setIncomplete(true)
    }

    /** Posted on [eventBus] when the user got a new section. */
    class SectionAdded(val section: Section)

    /**
     * Takes the magazine [link] points at off the user's contributed magazines, and posts
     * [MagazineLinkRemoved] on [eventBus] when one was there.
     */
    fun removeMagazineLink(link: flipboard.model.FeedSectionLink) {
        /**
         * A link without a remote id removes nothing and posts nothing.
         */
        val remoteId = link.remoteid ?: return
        val removed = contributedMagazines.filter { it.remoteid != null && Section.isSameRemoteId(it.remoteid!!, remoteId) }
        /**
         * The event is posted only when at least one contributed magazine matched.
         */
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
     * Adds the newly made [magazine] first among the magazines the user owns (replacing an entry
     * with the same remote id) and posts [MagazineUpdated] on [eventBus].
     */
    fun storeMagazine(magazine: flipboard.model.Magazine) {
        /**
         * A magazine without a remote id filters nothing out and is only put first.
         */
        val remoteId = magazine.remoteid
        /**
         * A new list is built and assigned as a whole, so readers of the volatile field see either
         * the old list or the new one. For example, [A(id1), B(id2)] plus B'(id2) gives [B', A].
         */
        magazines = listOf(magazine) + magazines.filter { remoteId == null || it.remoteid != remoteId }
        eventBus.post(MagazineUpdated(magazine))
    }

    /**
     * Sends [magazine]'s title, description, visibility and invite setting to the server;
     * [callback] gets the server's answer (on a background thread).
     */
    fun save(magazine: flipboard.model.Magazine, callback: FlapService.ResultCallback<Map<String, Any>>) {
        // A magazine without a target reports an error and sends no request.
        val target = magazine.magazineTarget
        if (target == null) {
            callback.onError("magazine has no target")
            return
        }
        // The visibility defaults to public when none is set, and a null description is sent as an
        // empty one.
        FlipboardManager.instance.flapClient.client.editMagazineSettings(
            target,
            (magazine.magazineVisibility ?: MagazineVisibility.publicMagazine).key,
            magazine.title,
            magazine.description ?: "",
            magazine.magazineContributorsCanInviteOthers
        )
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({ response ->
                if (response.success) {
                    // There is no observeOn, so the callback runs on the io thread, not the main
                    // thread.
                    callback.onSuccess(mapOf("target" to target))
                } else {
                    // The server's display message is preferred, then its error message, then a
                    // fixed text.
                    callback.onError(response.displaymessage ?: response.errormessage ?: "editMagazine failed")
                }
            }, { error -> callback.onError(error.message ?: error.toString()) })
    }

    /** The boards recommended to this user (recommended and editorial topics). */
    fun fetchRecommendedBoards(): io.reactivex.Observable<flipboard.model.flapresponse.RecommendedBoards> =
        FlipboardManager.instance.flapClient.client.getRecommendedBoards()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())

    /** Same as [storeMagazine]: keeps a magazine the user just made. */
    fun addMagazine(magazine: flipboard.model.Magazine) = storeMagazine(magazine)

    /** Keeps the edited [magazine] in the user's local lists, see [updateMagazine]. */
    fun saveMagazineLocally(magazine: flipboard.model.Magazine) = updateMagazine(magazine)

    /**
     * Puts the edited [magazine] in place of the one with its remote id, among the magazines the
     * user owns and those the user contributes to, and posts [MagazineUpdated] on [eventBus].
     */
    fun updateMagazine(magazine: flipboard.model.Magazine) {
        // A magazine without a remote id changes nothing and posts no event.
        val remoteId = magazine.remoteid ?: return
        fun same(m: flipboard.model.Magazine) = m.remoteid != null && Section.isSameRemoteId(m.remoteid!!, remoteId)
        // The owned list is rebuilt and reassigned, keeping each magazine at its place.
        magazines = magazines.map { if (same(it)) magazine else it }
        for (i in contributedMagazines.indices) {
            // Contributed magazines are replaced in place by index, which the copy-on-write list
            // allows while others read it.
            if (same(contributedMagazines[i])) contributedMagazines[i] = magazine
        }
        // The event is posted even when no held magazine matched.
        eventBus.post(MagazineUpdated(magazine))
    }

    /** Posted on [eventBus] when a magazine's title, description or privacy was edited. */
    class MagazineUpdated(val magazine: flipboard.model.Magazine)

    /** The user's own or contributed magazine whose flip target is [magazineTarget]; null if none. */
    fun getMagazineByTarget(magazineTarget: String?): flipboard.model.Magazine? {
        if (magazineTarget == null) return null
        /**
         * Owned magazines come first, so an owned magazine wins over a contributed one with the
         * same target.
         */
        return (magazines + contributedMagazines).firstOrNull { it.magazineTarget == magazineTarget }
    }

    /** Same as [getMagazineByTarget]: the magazine flips go to under [magazineTarget]. */
    fun findMagazine(magazineTarget: String?): flipboard.model.Magazine? = getMagazineByTarget(magazineTarget)

    /** The user's own or contributed magazine with [remoteId] (either form); null if none. */
    fun getMagazineById(remoteId: String?): flipboard.model.Magazine? {
        if (remoteId == null) return null
        // Owned magazines are searched first; entries without a remote id never match.
        return (magazines + contributedMagazines).firstOrNull { it.remoteid != null && Section.isSameRemoteId(it.remoteid!!, remoteId) }
    }

    /**
     * Whether [item] is muted for this user: its source domain or its author is muted. With
     * [ignoreAuthorMutes] (feeds the user doesn't curate, like cover stories, boards and topics)
     * only source domains count.
     */
    fun isMuted(item: FeedItem, ignoreAuthorMutes: Boolean): Boolean {
        // Without state data nothing is muted.
        val data = synchronized(this) { userState.state.data } ?: return false
        val domain = item.sourceDomain
        // The source domain must match a muted domain exactly; for example, "a.com" does not match
        // "news.a.com".
        if (domain != null && data.mutedSourceDomains?.contains(domain) == true) {
            return true
        }
        // Feeds that ignore author mutes stop here once the domain is not muted.
        if (ignoreAuthorMutes) {
            return false
        }
        // An item without an author username can't match a muted author.
        val username = item.authorUsername ?: return false
        // A muted author without a service name matches that username on any service. With a
        // service name the item's service must be the same: a mute ("bob", "twitter") hides bob's
        // items from twitter only.
        return data.mutedAuthors?.any { it.authorUsername == username && (it.serviceName == null || it.serviceName == item.service) } == true
    }

    /** Takes back the sections [saveSection] stored for this user, in their stored order. */
    fun loadSections() {
        // The rows are read in stored position order and only for this uid; the table is created
        // first so a fresh install reads an empty table instead of failing.
        onTable(SECTIONS_TABLE) { database ->
            createSectionsTable(database)
            database.rawQuery("SELECT id, descriptor FROM $SECTIONS_TABLE WHERE uid = ? ORDER BY pos", arrayOf(uid)).use { rows ->
                while (rows.moveToNext()) {
                    // A row whose descriptor can't be read as a TocSection is skipped.
                    val tocSection = ui.CoreActionConfig.fromJsonBytes(rows.getBlob(1), flipboard.model.TocSection::class.java) ?: continue
                    // Sections that are already held are skipped, so loading twice does not make
                    // duplicates.
                    if (findSection(tocSection.remoteid) != null) continue
                    // The row id becomes the local id, so later saves overwrite that row. The
                    // position is the index in the list, which can differ from the stored pos when
                    // earlier rows were skipped.
                    sections.add(Section(tocSection).also { it.localId = rows.getInt(0); it.position = sections.size })
                }
            }
        }
    }

    /**
     * Stores [section] in this user's row of the sections table: the descriptor (its TocSection as
     * JSON), its position and its local id, which a new section gets here. Its metadata is stored
     * alongside by the section manager. Only the sections the user follows have a row (and a local
     * id); others keep their metadata only.
     */
    fun saveSection(section: Section) {
        // Metadata is saved for every section, even one the user doesn't follow.
        flipboard.io.SectionManager.saveMeta(section)
        // The identity check means an equal but different instance of a followed section gets no
        // row written.
        if (sections.none { it === section }) return
        onTable(SECTIONS_TABLE) { database ->
            createSectionsTable(database)
            // The row holds the uid, the remote id (which deleteSection matches on), the position
            // that loadSections sorts by, and the TocSection JSON.
            val values = android.content.ContentValues().apply {
                put("uid", uid)
                put("remoteId", section.remoteId)
                put("pos", section.position)
                put("descriptor", ui.CoreActionConfig.toJson(section.tocSection).toByteArray(Charsets.UTF_8))
            }
            // A new section gets its local id here, once the database thread has run this work.
            section.localId = writeRow(database, SECTIONS_TABLE, section.localId, values)
        }
    }

    /** Makes the sections table that [saveSection] writes and [loadSections] reads, when it is missing. */
    private fun createSectionsTable(database: android.database.sqlite.SQLiteDatabase) {
        // Shared by saveSection and loadSections, so whichever runs first creates the table.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS $SECTIONS_TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, " +
                "remoteId TEXT, pos INTEGER, descriptor BLOB)"
        )
    }

    /**
     * Writes [values] to [table] of [database]: over the row [id] when it is above 0, else as a
     * new row. Returns the row's id.
     */
    private fun writeRow(
        database: android.database.sqlite.SQLiteDatabase,
        table: String,
        id: Int,
        values: android.content.ContentValues
    ): Int {
        // With a known id the row is written with that id and replaces any row holding it, so an
        // update keeps the same row id.
        if (id > 0) {
            values.put("id", id)
            database.insertWithOnConflict(table, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
            return id
        }
        // A new row takes the next autoincrement id. insertOrThrow throws when the insert fails,
        // instead of returning -1.
        return database.insertOrThrow(table, null, values).toInt()
    }

    /** Whether the user has a session with the server (an account id, signed in or anonymous), so user calls can be made. */
    fun hasValidToken(): Boolean = hasUserId()

    /** The user's section with [sectionId]; null if the user has none. */
    fun getSectionById(sectionId: String?): Section? = findSection(sectionId)

    /** A read-only user (the signed-out one) can read but not comment, like or flip. */
    fun isReadOnly(): Boolean = !isLoggedIn

    /** Whether this is the signed-out user. */
    fun isLoggedOut(): Boolean = !isLoggedIn

    /** The sections [findOrCreateSection] made, by remote id, while something still holds them. */
    private val openSections = HashMap<String, java.lang.ref.WeakReference<Section>>()

    /**
     * The user's section with [remoteId], or else the one made for a screen that still shows it
     * (so its cover, switcher and dialogs see the feed's details), or else a new section with
     * that id and the given details, which is not added to the user's sections (following it is
     * a separate step).
     */
    fun findOrCreateSection(
        remoteId: String,
        feedType: String?,
        title: String?,
        service: String?,
        imageUrl: String?,
        isPrivate: Boolean
    ): Section = findSection(remoteId) ?: synchronized(openSections) {
        // Open sections are held by weak references, so once nothing else holds one it can be
        // collected; get() then returns null and a fresh section is made and stored under the id.
        // The map is locked because HashMap allows no concurrent access, and a followed section is
        // always preferred.
        openSections[remoteId]?.get() ?: Section(remoteId, feedType, title, service, imageUrl, isPrivate)
            .also { openSections[remoteId] = java.lang.ref.WeakReference(it) }
    }

    /** The same as [findOrCreateSection], under the name the search screen uses. */
    fun createSection(
        remoteId: String,
        feedType: String?,
        title: String?,
        service: String?,
        imageUrl: String?,
        isPrivate: Boolean
    ): Section = findOrCreateSection(remoteId, feedType, title, service, imageUrl, isPrivate)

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
        // Only true is recorded and false is ignored, so once set the flag is never cleared here;
        // the preference is written only the first time.
        if (liked && !hasLikedItem) {
            // The key is the prefix plus the uid, so each account keeps its own flag.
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

    /** Whether the user chose a private profile (the switch of the account settings; the same as [isPrivate]). */
    val privacyEnabled: Boolean
        get() = isPrivate

    /** The user's synced state as it is now (mutes, push notification choices...). */
    val userData: UserState
        get() = synchronized(this) { userState }

    /**
     * The user's push notification choices, each setting name of the config's push settings to
     * whether it is on; null until the server sent them.
     */
    val notificationSettings: Map<String, Boolean>?
        get() = synchronized(this) { userState.state.data.pushNotificationSettings }

    /** A copy of [notificationSettings] to edit and hand back to [setPushNotificationSettings]; null when there are none. */
    fun getPushNotificationSettings(): MutableMap<String, Boolean>? =
        synchronized(this) { userState.state.data.pushNotificationSettings?.let { LinkedHashMap(it) } }

    /** Stores the push notification choices [settings] in the user's state and uploads the changed state. */
    fun setPushNotificationSettings(settings: Map<String, Boolean>?) {
        // The comparison and the write happen under the lock, so two concurrent calls can't both
        // see the old settings.
        val changed = synchronized(this) {
            val data = userState.state.data
            // A copy is stored so that later edits to the caller's map don't change the state.
            // Null clears the settings.
            val newSettings = settings?.let { LinkedHashMap(it) }
            // Map equality compares the entries; for example, the same names with the same on/off
            // values report no change and nothing is uploaded.
            if (data.pushNotificationSettings == newSettings) {
                false
            } else {
                data.pushNotificationSettings = newSettings
                true
            }
        }
        if (changed) {
            // syncUserState sends the change only for a signed-in user.
            syncUserState()
        }
    }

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

    /** Same as [clearUserState]. */
    fun clearState() = clearUserState()

    /** Writes the user's pending changes (sections and state), see [syncChanges]. */
    fun saveUser() = syncChanges()

    /** Forgets the synced and pending state of this user (a fresh account starts clean). */
    fun clearUserState() {
        // The state, the pending signed-out state and the upload flag are reset together under the
        // lock, so no reader sees only part of the reset.
        synchronized(this) {
            userState = UserState()
            pendingState = null
            upsynced = false
        }
    }

    /** Stages of a sync of this user's account data with the server. */
    enum class SyncState {
        /**
         * sync() reports STARTED first and then exactly one of SUCCEEDED or FAILED.
         */
        SYNC_STARTED, SYNC_SUCCEEDED, SYNC_FAILED
    }

    /**
     * A copy-on-write list, so a listener may add or remove listeners while notifySync goes
     * through them.
     */
    private val syncListeners: MutableList<(User, SyncState, Any?) -> Unit> =
        java.util.concurrent.CopyOnWriteArrayList()

    /** The stage of the last sync; null before the first one. */
    @Volatile
    var syncState: SyncState? = null
        /**
         * Only notifySync sets the stage; isRefreshBlocked reads it.
         */
        private set

    /**
     * Calls [listener] on each stage of this user's syncs, with the user, the stage and what the
     * stage produced (the server's account data when it succeeded, the error when it failed).
     */
    fun addSyncListener(listener: (User, SyncState, Any?) -> Unit) {
        // The same function may be added twice and is then called twice per stage.
        syncListeners.add(listener)
    }

    /**
     * Removal goes by equality, so the caller must pass the same function instance it added.
     */
    fun removeSyncListener(listener: (User, SyncState, Any?) -> Unit) {
        syncListeners.remove(listener)
    }

    /**
     * The stage is stored before the listeners run, so a listener reading syncState sees the stage
     * it is being told about.
     */
    private fun notifySync(state: SyncState, result: Any?) {
        syncState = state
        // Listeners run on the thread that reports: STARTED on the thread that called sync(), the
        // outcome on the io thread.
        syncListeners.forEach { it(this, state, result) }
    }

    /**
     * Fetches this user's account data (services, magazines, state) from the server and takes it.
     * Listeners hear SYNC_STARTED, then SYNC_SUCCEEDED or SYNC_FAILED.
     */
    fun sync() {
        // Until the outcome is reported, isRefreshBlocked answers true.
        notifySync(SyncState.SYNC_STARTED, null)
        // The held revision is sent with the request.
        FlipboardManager.instance.flapClient.api.getUserInfo(userState.revision)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({ info ->
                if (info != null && info.success) {
                    // The account data is read from the nested userInfo object when the answer has
                    // one, and otherwise from the answer itself.
                    val data = info.userInfo ?: info
                    myServices = data.myServices
                    // The services replace the accounts held for the same services and are written
                    // to the accounts table.
                    updateServices(data.myServices)
                    magazines = data.magazines
                    // The magazines were just taken from the server, so the stale flag is cleared.
                    magazinesStale = false
                    // Only the first state in the answer is taken, and only when its revision is
                    // at least the held one.
                    data.states?.firstOrNull()?.let { updateUserState(it) }
                    // The unread count is fetched after each successful sync and posts its change
                    // events when it arrives.
                    fetchUnreadCount()
                    notifySync(SyncState.SYNC_SUCCEEDED, info)
                } else {
                    // A missing answer or one without success fails with the server's error
                    // message (or null); a request error fails with the throwable.
                    notifySync(SyncState.SYNC_FAILED, info?.errormessage)
                }
            }, { error -> notifySync(SyncState.SYNC_FAILED, error) })
    }

    /** Fetches how many notifications the user has not seen and takes it as [unreadCount]. */
    private fun fetchUnreadCount() {
        // The result goes through the unreadCount setter, which posts the change events; a failure
        // is only logged.
        FlipboardManager.instance.flapClient.api.getUnreadCount("flipboard")
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({ unreadCount = it.unreadCount }, { util.logNonFatal(it, "unreadCount failed") })
    }

    /** The cover stories feed, the first page of the home carousel; the same section as [tocSection]. */
    val coverStories: Section
        get() = tocSection

    /** Whether the user is signed in to an account (not the signed-out reader). */
    fun isSignedIn(): Boolean = isLoggedIn

    /**
     * Follows [section]: adds it to the user's sections (saved, and for a person's profile told to
     * the server, when [sync]; announced on [eventBus] when [notify]), then runs [onFollowed] with
     * the section the user now follows.
     * [adMetric], [ad] and [feedId] tell which ad or feed the follow came from, when any.
     */
    fun followSection(
        section: Section,
        sync: Boolean,
        notify: Boolean,
        navFrom: String?,
        adMetric: String?,
        ad: Any?,
        feedId: String?,
        onFollowed: ((Section) -> Unit)?
    ): Section {
        // The section actually followed may be one the user already had, and the later steps use
        // it.
        val followed = addSection(section, sync, notify, navFrom, ad, feedId)
        // With sync the server is told only for a person's profile section (see syncFollow).
        if (sync) syncFollow(followed, true)
        // The ad's follow metric is reported when the follow came from an ad.
        AdService.reportMetric(adMetric, ad as? flipboard.model.Ad, false, true)
        // The callback gets the followed section, which may differ from the argument.
        onFollowed?.invoke(followed)
        return followed
    }

    /** Notifications the user has not seen yet; shown as a dot on the notifications tab. */
    @Volatile
    var unreadNotificationsCount: Int = 0

    /**
     * A section the home screen opens instead of its usual first page, and the time (ms) after
     * which that choice no longer applies.
     */
    private var remoteIdOverride: String? = null
    private var remoteIdOverrideUntil: Long = 0L

    /** Sets (or with null clears) the section the home screen opens for the next [durationMs]. */
    fun setRemoteIdOverride(remoteId: String?, durationMs: Long = REMOTE_ID_OVERRIDE_DURATION_MS) {
        // Null clears the override and zeroes its end time.
        remoteIdOverride = remoteId
        // The end time is absolute. For example, set at 1,000 ms with the default 30 minutes, it
        // applies until 1,801,000 ms.
        remoteIdOverrideUntil = if (remoteId == null) 0L else System.currentTimeMillis() + durationMs
    }

    /** The section the home screen is to open, while the override applies. */
    fun getRemoteIdOverride(): String? =
        remoteIdOverride?.takeIf { System.currentTimeMillis() < remoteIdOverrideUntil }

    /**
     * Whether at [timeMs] the home screen's usual layout applies again: a section override was
     * set and its time has run out.
     */
    fun isPhoneLayoutAt(timeMs: Long): Boolean = remoteIdOverride != null && timeMs >= remoteIdOverrideUntil

    /** When (ms) the table of contents is to be reloaded from the server; null when not planned. */
    private var tocRefreshAt: Long? = null

    /** Plans a reload of the table of contents at [timeMs], or with null drops the plan. */
    fun clearTocRefresh(timeMs: Long?) {
        // A non-null time replaces any plan held, and null drops it; isTocRefreshDue compares
        // against this value.
        tocRefreshAt = timeMs
    }

    /** Whether a planned reload of the table of contents is due at [timeMs]. */
    fun isTocRefreshDue(timeMs: Long): Boolean = tocRefreshAt?.let { timeMs >= it } ?: false


    /** The user's notifications feed, all kinds together. */
    val allNotificationsSection: Section by lazy { notificationsSection(Section.notificationsRemoteId) }

    /** The notifications about people: follows, likes, comments, invites. */
    val socialNotificationsSection: Section by lazy { notificationsSection(Section.notificationsRemoteId + "%2Fsocial") }

    /** The notifications about content: flips into the user's magazines, stories, milestones. */
    val contentNotificationsSection: Section by lazy { notificationsSection(Section.notificationsRemoteId + "%2Fcontent") }

    /**
     * Falls back to a new private notifications section that is not added to the user's sections.
     * The lazy fields keep whichever section this returned on first use.
     */
    private fun notificationsSection(remoteId: String): Section =
        findSection(remoteId) ?: Section(remoteId, "notifications", null, "flipboard", null, true)

    /**
     * The number of notifications the user has not seen; each change is posted on the companion
     * [User.eventBus] as [UnreadNotificationsUpdated].
     */
    var unreadCount: Int
        get() = unreadNotificationsCount
        /**
         * Java callers call this setter as assignUnreadCount.
         */
        @JvmName("assignUnreadCount") set(value) {
            // Events go out only on a real change; setting 3 while 3 is held posts nothing.
            val changed = unreadNotificationsCount != value
            unreadNotificationsCount = value
            if (changed) {
                // Both events go on the shared companion bus, not this user's own eventBus.
                User.eventBus.post(UnreadNotificationsUpdated(this, value))
                // The notifications tab badge listens for this one (see NotificationsCountObserver).
                User.eventBus.post(UserScopedWorker(this))
            }
        }

    /**
     * Marks the notifications above [index] as the unread ones: 0 after the newest notification
     * was shown, so nothing is left unread.
     */
    fun setNewestReadIndex(index: Int) {
        // A negative index counts as 0; for example, -1 leaves no unread notifications.
        unreadCount = index.coerceAtLeast(0)
    }

    /** Whether [item] is kept out of lists: hidden by the user, or muted (see [isMuted]). */
    fun shouldHideItem(item: FeedItem, ignoreAuthorMutes: Boolean): Boolean =
        isItemHidden(item) || isMuted(item, ignoreAuthorMutes)

    /** The user's section that [link] points at, or a new one made from the link. */
    fun getSectionByLink(link: flipboard.model.FeedSectionLink): Section =
        link.remoteid?.let { findSection(it) } ?: Section(link)

    /** The user's section that [link] points at, or a new one made from the link. */
    fun getSectionByLink(link: com.flipboard.data.models.ValidSectionLink): Section =
        findSection(link.remoteId) ?: Section.createFromLink(link)


    /** Whether feeds are left alone for now: while the user's account data is being synced. */
    val isRefreshBlocked: Boolean
        get() = syncState == SyncState.SYNC_STARTED

    /**
     * Moves the section at [fromPosition] of [sections] to [toPosition]; positions outside the
     * list are ignored. With [sync] the new positions are stored.
     */
    fun moveSection(fromPosition: Int, toPosition: Int, sync: Boolean) {
        // Out-of-range positions and a move onto itself return without any change or event.
        if (fromPosition !in sections.indices || toPosition !in sections.indices || fromPosition == toPosition) return
        val reordered = sections.toMutableList()
        // The section is taken out first and then inserted. For example, [A, B, C] from 0 to 2
        // becomes [B, C] and then [B, C, A].
        reordered.add(toPosition, reordered.removeAt(fromPosition))
        sections.clear()
        // The list is cleared and refilled as a whole, because the reordering was done on a copy.
        sections.addAll(reordered)
        sections.forEachIndexed { index, section ->
            if (section.position != index) {
                section.position = index
                // Only sections whose position changed are updated, and they are saved only with
                // sync; in the example above all three move.
                if (sync) saveSection(section)
            }
        }
        // Posted whether or not sync stored the new order.
        eventBus.post(SectionsChanged(null))
        User.eventBus.post(flipboard.service.SectionsChanged(this, false))
    }

    /**
     * Stops following [section]: it leaves [sections] (and, with [sync], the stored list and for a
     * person's profile the server's follows), the
     * ad's unfollow metric is reported when the unfollow came from an ad, and the change is posted.
     */
    fun unfollow(section: Section, sync: Boolean = true, navFrom: String? = null, adMetric: String? = null, ad: Any? = null) {
        // A section the user doesn't follow is ignored, with no metric and no event. The held
        // instance is used from here on, not the argument.
        val followed = findSection(section.remoteId) ?: return
        sections.remove(followed)
        // The remaining sections are renumbered 0, 1, 2 and so on, but these positions are not
        // saved here.
        sections.forEachIndexed { index, s -> s.position = index }
        if (sync) {
            // With sync the stored row is deleted and, for a profile, the server is told (see
            // syncFollow).
            deleteSection(followed)
            syncFollow(followed, false)
        }
        // The metric is reported whether or not an ad is involved; the cast yields null when ad is
        // not an Ad.
        AdService.reportMetric(adMetric, ad as? flipboard.model.Ad, false, true)
        eventBus.post(SectionsChanged(navFrom))
        User.eventBus.post(FollowingChanged(this, followed))
        User.eventBus.post(flipboard.service.SectionsChanged(this, false))
    }

    /** Tells the server (social/follow or social/unfollow) that the user follows, or no longer follows, the person [section] is the profile of. */
    private fun syncFollow(section: Section, follow: Boolean) {
        // Only a profile section with a user id reaches the server; anything else returns here.
        val userId = section.getUserId()?.takeIf { section.isProfile } ?: return
        // One call with a single-id list; a failure is only logged and the local follow state
        // stays as it is.
        val client = FlipboardManager.instance.flapClient.client
        (if (follow) client.follow(listOf(userId), section.serviceName, null) else client.unfollow(listOf(userId), section.serviceName, null))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({}, { util.logNonFatal(it, "follow failed") })
    }

    /** Takes [section] off the user's stored sections. */
    private fun deleteSection(section: Section) {
        val remoteId = section.remoteId
        // Every row of this user with that remote id is deleted.
        deleteRows(SECTIONS_TABLE, "uid = ? AND remoteId = ?", arrayOf(uid, remoteId))
    }

    /** Deletes the rows of [table] matching [where] (its "?" bound to [args]), on the database thread. */
    private fun deleteRows(table: String, where: String, args: Array<String?>) {
        // The delete is queued on the database thread like every other write in this class.
        onTable(table) { database -> database.delete(table, where, args) }
    }

    /** Runs [work] on the app database, on the database thread of [table]; nothing when there is no database. */
    private fun onTable(table: String, work: (android.database.sqlite.SQLiteDatabase) -> Unit) {
        // The work runs later, on the database thread for that table, so callers continue before
        // it happens.
        FlipboardManager.instance.runDatabaseOperation(table, object : DatabaseOperation() {
            override fun execute() {
                // When db is null the work is skipped and nothing is reported.
                work(db ?: return)
            }
        })
    }

    /**
     * Shared by all User instances: constants, the common event bus and the Gson instance.
     */
    companion object {
        /** Remote id of the table-of-contents (cover stories) section. */
        const val TOC_SECTION_ID = "auth/flipboard/coverstories"

        /** How long a home section override lasts: 30 minutes. */
        const val REMOTE_ID_OVERRIDE_DURATION_MS = 30 * 60 * 1000L

        /**
         * Joined with the uid to build the per-user preference key for the liked flag.
         */
        private const val LIKED_FLAG_PREFIX = "user_has_liked_item_"

        /** The table that keeps the user's sections. */
        const val SECTIONS_TABLE = "sections"

        /** Events about the user's sections and state (favorites changed, follows...). */
        val eventBus: MessageBus<UserHolder> = MessageBus()

        /** The table that keeps the user's service accounts. */
        const val ACCOUNTS_TABLE = "accounts"

        /**
         * A single Gson instance serves the state copies and the uploads of every user.
         */
        private val stateGson = com.google.gson.Gson()

        /**
         * The uid that marks a user the server has not yet given an id; hasUserId compares against
         * it.
         */
        const val SIGNED_OUT_UID = "0"
    }
}
