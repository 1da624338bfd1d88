/*
 * Keeps the whole server state in maps and lists filled by the init block from the seed JSON, and
 * lets handlers look things up by id in any of the forms they arrive in: remote id, target, or id
 * with "%2F" or with a plain slash. One counter, starting at 5000, numbers magazines, comments and
 * notifications, and nextUserId keeps new user ids above every seeded one. feedItems picks a
 * feed's items by testing, in this order, for a magazine, a profile, a board and a topic or feed.
 * It then drops items from muted sources, from blocked or muted authors and those the viewer
 * marked as unwanted, and sorts the rest newest first.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * What [FlapServer] keeps: accounts, topics and feeds, magazines, boards, items with their likes
 * and comments, and each account's favourites, follows, blocks, notifications and user state.
 * Seeded from a plain JSON file and kept in memory while the server runs. Callers lock the store
 * (synchronized on it) around each request.
 */
class FlapStore(seed: JsonObject) {
    class Account(val userid: Long, var username: String, var email: String?, var password: String?, var realName: String) {
        var description: String = ""
        var image: String? = null
        var privateProfile = false
        var emailConfirmed = false
        /** Made for a signed-out reader (no email, password or name of its own). */
        var anonymous = false
        /** When the account was made, in seconds since the epoch. */
        val created = System.currentTimeMillis() / 1000
        val favorites = ArrayList<String>()
        val optOut = LinkedHashSet<String>()
        var favoritesVersion = 1
        val following = LinkedHashSet<Long>()
        val blocked = LinkedHashSet<Long>()
        val devices = LinkedHashSet<String>()
        val notifications = ArrayList<JsonObject>()
        var unread = 0
        var stateRevision = 0
        var stateData: JsonElement = JsonObject()
        val notifiedMagazines = LinkedHashSet<String>()
        val negativePreferences = ArrayList<String>()
        /** Items the account's feeds have shown (they count as read), less those marked unread again. */
        val readItems = LinkedHashSet<String>()
        /** "Less of this" reports (social/disinterest), newest last. */
        val disinterests = ArrayList<Disinterest>()
        val profileId: String get() = "flipboard/user%2F$userid"
    }

    /** A topic or feed section (not a magazine or a profile); [parent] is the broader topic of a sub-topic. */
    class Section(val remoteid: String, val title: String, val description: String, val feedType: String, val image: String?) {
        var parent: String? = null
    }

    /** The user wants less of [id] (a topic id or a story URL, by [type]) in the section [sectionId]. */
    class Disinterest(val type: String, val id: String, val sectionId: String?, val time: Long)

    class Magazine(val number: Long, val ownerId: Long, var title: String, var description: String, var visibility: String) {
        val remoteid: String get() = "flipboard/magazine%2F$number"
        val target: String get() = number.toString()
        var canInvite = false
        /** A community group: users join it (members) and its section's feed type is "community". */
        var community = false
        var pinnedItem: String? = null
        /** The item chosen as the cover; null means the newest item is the cover. */
        var coverItem: String? = null
        val inviteToken: String = UUID.randomUUID().toString()
        val contributors = LinkedHashSet<Long>()
        val members = LinkedHashSet<Long>()
        val items = ArrayList<String>()
        val created = System.currentTimeMillis()
    }

    class Board(val boardId: String, val ownerId: Long, var title: String, var description: String, val rootTopic: String?) {
        var version = 1
        val sections = ArrayList<String>()
        val exclusions = LinkedHashSet<String>()
        var ranking: String? = null
    }

    class Item(val id: String, val title: String, val text: String, val sourceURL: String, val image: String?, val authorId: Long?) {
        /** "post", or "video" for a video, which plays from [videoUrl]. */
        var type = "post"
        var videoUrl: String? = null
        val sections = LinkedHashSet<String>()
        val likes = LinkedHashSet<Long>()
        val votes = HashMap<Long, String>()
        val comments = ArrayList<Comment>()
        val flags = ArrayList<String>()
        /** In milliseconds since the epoch, as FeedItem.dateCreated reads it. */
        var dateCreated = System.currentTimeMillis()
        val socialId: String get() = "flipboard-item-$id"
    }

    /** A local news topic and where it is, in degrees (seed "localTopics"). */
    class LocalTopic(val remoteid: String, val title: String, val latitude: Double, val longitude: Double)

    class Comment(val id: String, val userid: Long, val text: String, val parent: String?, val anonymous: Boolean) {
        val dateCreated = System.currentTimeMillis()
    }

    val accounts = LinkedHashMap<Long, Account>()
    val sections = LinkedHashMap<String, Section>()
    val magazines = ArrayList<Magazine>()
    val boards = LinkedHashMap<String, Board>()
    val items = LinkedHashMap<String, Item>()
    /** Sign-in codes sent by requestMagicLink, by email. */
    val magicCodes = HashMap<String, String>()
    /** The sign-in links requestMagicLink sent (the mail's link, carrying the code), by email. */
    val magicLinks = HashMap<String, String>()
    /** Short links handed out, code to the full URL. */
    val shortLinks = LinkedHashMap<String, String>()
    val uploads = LinkedHashMap<String, ByteArray>()
    val usageEvents = ArrayList<JsonElement>()
    val issues = LinkedHashMap<String, JsonObject>()
    /** Ad reports (social/flagAd) by id, with the attachments uploaded to their signed URL. */
    val adReports = LinkedHashMap<String, JsonObject>()
    /** The ad server's queries: their kind ("query", "collection") and section or collection id. */
    val adQueries = ArrayList<Pair<String, String>>()
    val trendingSearches = ArrayList<String>()
    val localTopics = ArrayList<LocalTopic>()
    val config: JsonObject = seed.getAsJsonObject("config") ?: JsonObject()
    val editions: JsonArray = seed.getAsJsonArray("editions") ?: JsonArray()
    /** Plain web pages by name (title, text): the legal pages and the rating page config.json names. */
    val pages: JsonObject = seed.getAsJsonObject("pages") ?: JsonObject()
    private val ids = AtomicLong(5000)

    init {
        seed.getAsJsonArray("users")?.forEach { e ->
            val o = e.asJsonObject
            val account = Account(o.long("userid"), o.str("username")!!, o.str("email"), o.str("password"), o.str("realName") ?: "")
            account.description = o.str("description") ?: ""
            account.image = o.str("image")
            account.emailConfirmed = true
            account.stateData = newUserState()
            accounts[account.userid] = account
        }
        seed.getAsJsonArray("topics")?.forEach { addSection(it.asJsonObject, "topic") }
        seed.getAsJsonArray("sections")?.forEach { addSection(it.asJsonObject, "feed") }
        seed.getAsJsonArray("items")?.forEach { e ->
            val o = e.asJsonObject
            val item = Item(o.str("id")!!, o.str("title") ?: "", o.str("text") ?: "", o.str("sourceURL") ?: "", o.str("image"), o.str("author")?.toLong())
            item.type = o.str("type") ?: item.type
            item.videoUrl = o.str("videoUrl")
            o.getAsJsonArray("sections")?.forEach { item.sections += it.asString }
            item.dateCreated -= items.size * 3_600_000L // seed items an hour apart, first newest
            items[item.id] = item
        }
        seed.getAsJsonArray("magazines")?.forEach { e ->
            val o = e.asJsonObject
            val magazine = createMagazine(o.long("owner"), o.str("title") ?: "", o.str("description") ?: "", "public")
            magazine.community = o.get("community")?.asBoolean == true
            o.getAsJsonArray("items")?.forEach { magazine.items += it.asString }
        }
        seed.getAsJsonArray("comments")?.forEach { e ->
            val o = e.asJsonObject
            items[o.str("item")]?.comments?.add(Comment(nextId("c"), o.long("user"), o.str("text") ?: "", null, false))
        }
        seed.getAsJsonArray("trendingSearches")?.forEach { trendingSearches += it.asString }
        seed.getAsJsonArray("localTopics")?.forEach { e ->
            val o = e.asJsonObject
            localTopics += LocalTopic(o.str("remoteid")!!, o.str("title") ?: "", o.get("lat").asDouble, o.get("lon").asDouble)
        }
    }

    private fun addSection(o: JsonObject, defaultType: String) {
        val s = Section(o.str("remoteid")!!, o.str("title") ?: "", o.str("description") ?: "", o.str("feedType") ?: defaultType, o.str("image"))
        s.parent = o.str("parent")
        sections[s.remoteid] = s
    }

    fun nextId(prefix: String): String = prefix + ids.incrementAndGet()

    /** A new account's user state: each push notification setting the config offers, switched on. */
    fun newUserState(): JsonObject = JsonObject().apply {
        add("pushNotificationSettings", JsonObject().apply {
            config.getAsJsonObject("pushNotificationSettingsGrouped")?.getAsJsonArray("groups")?.forEach { group ->
                group.asJsonObject.getAsJsonArray("settings")?.forEach { addProperty(it.asString, true) }
            }
        })
    }

    fun nextUserId(): Long = maxOf(ids.incrementAndGet(), (accounts.keys.maxOrNull() ?: 0L) + 1)

    fun createMagazine(ownerId: Long, title: String, description: String, visibility: String): Magazine {
        val magazine = Magazine(ids.incrementAndGet(), ownerId, title, description, visibility)
        magazines += magazine
        return magazine
    }

    fun findAccount(nameOrEmail: String?): Account? {
        if (nameOrEmail.isNullOrBlank()) return null
        return accounts.values.firstOrNull { it.username.equals(nameOrEmail, true) || it.email.equals(nameOrEmail, true) }
    }

    /** The magazine a remote id, a target or a section id names. */
    fun findMagazine(id: String?): Magazine? {
        if (id == null) return null
        val decoded = id.replace("%2F", "/")
        return magazines.firstOrNull { it.remoteid == id || it.target == id || decoded.endsWith("magazine/${it.number}") }
    }

    /** The item an item id or a social activity id names. */
    fun findItem(oid: String?): Item? = oid?.let { items[it.removePrefix("flipboard-item-")] }

    /** The account a profile section id ("flipboard/user%2F1001") or a plain user id names. */
    fun findProfile(id: String?): Account? {
        if (id == null) return null
        val tail = id.replace("%2F", "/").substringAfterLast('/')
        return tail.toLongOrNull()?.let { accounts[it] }
    }

    /**
     * The topic or feed an id names. Ids carry an encoded slash ("flipboard/topic%2Fscience");
     * one that arrives with the slash decoded names the same section.
     */
    fun findSection(id: String?): Section? {
        if (id == null) return null
        sections[id]?.let { return it }
        val plain = id.replace("%2F", "/")
        return sections.values.firstOrNull { it.remoteid.replace("%2F", "/") == plain }
    }

    fun magazinesOf(userid: Long): List<Magazine> = magazines.filter { it.ownerId == userid && !it.community }

    /** The id of the item shown as [magazine]'s cover: the one chosen, else its newest item. */
    fun coverItemOf(magazine: Magazine): Item? =
        magazine.coverItem?.let { findItem(it) }?.takeIf { it.id in magazine.items } ?: magazine.items.firstNotNullOfOrNull { items[it] }

    /** The sub-topics of the topic [topicId]. */
    fun subtopicsOf(topicId: String): List<Section> {
        val root = findSection(topicId) ?: return emptyList()
        return sections.values.filter { it.parent != null && findSection(it.parent)?.remoteid == root.remoteid }
    }

    /** Takes [magazine] away, with every reference to it (boards, favourites, notification choices). */
    fun destroyMagazine(magazine: Magazine) {
        magazines.remove(magazine)
        val ids = setOf(magazine.remoteid, magazine.target)
        boards.values.forEach { it.sections.removeAll(ids) }
        accounts.values.forEach { a ->
            if (a.favorites.removeAll(ids)) a.favoritesVersion++
            a.optOut.removeAll(ids)
            a.notifiedMagazines.removeAll(ids)
        }
    }

    /** Whether [viewer] said they want less of [item] in the section [sectionId] (social/disinterest). */
    fun isDisliked(viewer: Account?, item: Item, sectionId: String): Boolean {
        if (viewer == null) return false
        val section = sectionId.replace("%2F", "/")
        return viewer.disinterests.any { d ->
            when (d.type) {
                "url" -> d.id == item.sourceURL
                "topic" -> d.id.replace("%2F", "/") != section && (d.sectionId == null || d.sectionId.replace("%2F", "/") == section) &&
                    item.sections.any { it.replace("%2F", "/") == d.id.replace("%2F", "/") }
                else -> false
            }
        }
    }

    fun isMuted(viewer: Account?, item: Item): Boolean {
        if (viewer == null) return false
        if (item.authorId != null && item.authorId in viewer.blocked) return true
        val data = viewer.stateData as? JsonObject ?: return false
        val host = runCatching { java.net.URI(item.sourceURL).host }.getOrNull()
        val domains = data.getAsJsonArray("mutedSourceDomains")?.map { it.asString } ?: emptyList()
        if (host != null && domains.any { host == it || host.endsWith(".$it") }) return true
        val authors = data.getAsJsonArray("mutedAuthors")?.mapNotNull { (it as? JsonObject)?.str("authorID") } ?: emptyList()
        return item.authorId != null && item.authorId.toString() in authors
    }

    /** Whether [item] comes from a source the store keeps a feed of (the feed's host), so the user may mute that source. */
    fun isFromKnownSource(item: Item): Boolean {
        val host = runCatching { java.net.URI(item.sourceURL).host }.getOrNull() ?: return false
        return sections.values.any { s -> s.feedType != "topic" && runCatching { java.net.URI(java.net.URLDecoder.decode(s.remoteid.substringAfter('/'), "UTF-8")).host }.getOrNull() == host }
    }

    /**
     * The items a section shows, newest first: a magazine's flips, a profile's flips, a board's
     * topics less its exclusions, the items tagged with a topic or feed, and for the cover stories
     * also the flips of the people the viewer follows. Muted sources and blocked authors are left out.
     */
    fun feedItems(sectionId: String, viewer: Account?): List<Item>? {
        val decodedId = sectionId.replace("%2F", "/")
        val list: List<Item> = when {
            findMagazine(sectionId) != null && decodedId.contains("magazine/") ->
                findMagazine(sectionId)!!.items.mapNotNull { items[it] }
            decodedId.startsWith("flipboard/user/") -> {
                val owner = findProfile(sectionId) ?: return null
                magazinesOf(owner.userid).filter { it.visibility == "public" || owner == viewer }.flatMap { it.items }.distinct().mapNotNull { items[it] }
            }
            boards[sectionId] != null -> {
                val board = boards[sectionId]!!
                items.values.filter { item -> item.sections.any { it in board.sections } && item.id !in board.exclusions }
            }
            findSection(sectionId) != null -> {
                val section = findSection(sectionId)!!
                val tagged = items.values.filter { section.remoteid in it.sections }
                if (section.feedType == "coverstories" && viewer != null) {
                    val followed = viewer.following.flatMap { magazinesOf(it) }.flatMap { it.items }.mapNotNull { items[it] }
                    (tagged + followed).distinct()
                } else tagged
            }
            else -> return null
        }
        return list.filterNot { isMuted(viewer, it) || isDisliked(viewer, it, sectionId) }.sortedByDescending { it.dateCreated }
    }

    fun notify(to: Long, type: String, from: Account, text: String, itemId: String? = null) {
        val account = accounts[to] ?: return
        if (to == from.userid || from.userid in account.blocked) return
        val n = JsonObject()
        n.addProperty("id", nextId("n"))
        n.addProperty("type", type)
        n.addProperty("text", text)
        n.addProperty("userid", from.userid.toString())
        n.addProperty("authorDisplayName", from.realName)
        n.addProperty("authorUsername", from.username)
        itemId?.let { n.addProperty("oid", "flipboard-item-$it") }
        n.addProperty("dateCreated", System.currentTimeMillis())
        account.notifications.add(0, n)
        account.unread++
    }

    companion object {
        /** Reads the seed file: [path] when given, else stubs/server/seed.json from the working directory up. */
        fun load(path: File? = null): FlapStore {
            val file = path ?: generateSequence(File(".").absoluteFile) { it.parentFile }
                .map { File(it, "stubs/server/seed.json") }
                .firstOrNull { it.isFile }
                ?: throw IllegalStateException("seed file stubs/server/seed.json not found")
            return FlapStore(JsonParser.parseString(file.readText()).asJsonObject)
        }

        fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

        private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
        private fun JsonObject.long(name: String): Long = get(name)?.asLong ?: 0L
    }
}
