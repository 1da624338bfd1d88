// Stand-in for the app's own API server (the "Flap" API that flipboard/service/FlipboardApi.java,
// networking/FlapService.kt and app/flap/FlapService.kt call, plus the v1/static files, the v1/usage
// collector and the issue tracker of flipboard/jira/ReportIssueActivity.kt), and the app's ad server
// (v1/ads, AdService2's queries at BaseUrlSettings' Flint base URL, answered with no fill). Those
// servers can't be had here; this one runs on 127.0.0.1 with the JDK's HTTP server, keeps its state in memory
// (seeded from stubs/server/seed.json) and answers in the JSON the app's model classes read.
// Start it with FlapServer.start(port = 0) (the bound port is FlapServer.port) and point the app's
// pref_key_flap_base_url_override at FlapServer.baseUrl; from the command line see main() below.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import stubs.server.FlapStore.Account
import stubs.server.FlapStore.Item
import stubs.server.FlapStore.Magazine

class FlapServer private constructor(private val http: HttpServer, val store: FlapStore) {
    /** The port the server is bound to. */
    val port: Int get() = http.address.port

    /** The base URL to give the app (pref_key_flap_base_url_override). */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    private val startedAt = System.currentTimeMillis()

    fun stop() {
        http.stop(0)
        (http.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val request = FlapRequest(exchange)
            val answer = synchronized(store) { route(request) }
            send(exchange, answer)
        } catch (e: Exception) {
            send(exchange, Answer.json(500, fail(500, e.toString())))
        } finally {
            exchange.close()
        }
    }

    /** A reply: a status, a content type, the bytes, and extra headers. */
    private class Answer(val status: Int, val type: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap()) {
        companion object {
            fun json(status: Int, body: JsonElement) = Answer(status, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))
            fun ok(body: JsonElement) = json(200, body)
            /** Several JSON documents one after another, as the streamed endpoints send them. */
            fun stream(parts: List<JsonElement>) = Answer(200, "application/json; charset=utf-8", parts.joinToString("\n").toByteArray(Charsets.UTF_8))
        }
    }

    private fun send(exchange: HttpExchange, answer: Answer) {
        exchange.responseHeaders.add("X-Flipboard-Server", "magazine-reader-stub")
        exchange.responseHeaders.add("Content-Type", answer.type)
        answer.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        if (answer.status == 304 || answer.bytes.isEmpty()) {
            exchange.sendResponseHeaders(answer.status, -1)
        } else {
            exchange.sendResponseHeaders(answer.status, answer.bytes.size.toLong())
            exchange.responseBody.use { it.write(answer.bytes) }
        }
    }

    private fun route(r: FlapRequest): Answer {
        val s = r.segments
        if (s.firstOrNull() == "rest") return jira(r)
        if (s.firstOrNull() == "images") return plainImage(s.joinToString("/"))
        if (s.firstOrNull() == "pages") return page(s.getOrNull(1))
        if (s.firstOrNull() != "v1" || s.size < 2) return Answer.json(404, fail(404, "no such endpoint"))
        if (s[1] == "static") return staticFile(r, s.drop(2).joinToString("/"))
        if (s[1] == "usage") return usage(r)
        if (s[1] == "adReports") return adReportUpload(r, s.getOrNull(2))
        if (s[1] == "ads") return ads(r, s.getOrNull(2))
        val name = s[1] + "/" + s.getOrElse(2) { "" }
        val body: Any = when (s[1]) {
            "flipboard" -> flipboard(name, r)
            "users" -> users(name, r)
            "social" -> social(name, r)
            "curator" -> curator(name, r)
            "community" -> community(name, r)
            "content" -> content(name, r)
            "userstate" -> userstate(name, r)
            "packages" -> ok().also { o -> o.add("results", JsonArray()) } // the server keeps no storyboard packages
            else -> null
        } ?: return Answer.json(404, fail(404, "no such endpoint: $name"))
        return if (body is Answer) body else Answer.ok(body as JsonElement)
    }

    // ---- v1/flipboard ----------------------------------------------------------------------

    private fun flipboard(name: String, r: FlapRequest): JsonElement? {
        val me = store.accounts[r.uid]
        return when (name) {
            "flipboard/userInfo" -> me?.let { userInfo(it) } ?: fail(1102, "unknown user")
            "flipboard/boards" -> {
                val account = me ?: return fail(1102, "unknown user")
                val wanted = r.list("boardIds").toSet()
                boardsAnswer(store.boards.values.filter { it.ownerId == account.userid && (wanted.isEmpty() || it.boardId in wanted) })
            }
            "flipboard/logout" -> ok()
            "flipboard/requestMagicLink" -> {
                val email = r.param("email")
                if (email.isNullOrBlank() || !validEmail(email)) return fail(1107, "invalid email")
                val code = (100000..999999).random().toString()
                store.magicCodes[email.lowercase()] = code
                // There is no mail here: the link (the app's deep link that signs in with the code)
                // goes to the log and to server.store.magicLinks, the code to server.store.magicCodes.
                val link = "flipboard://loginLink?email=${FlapStore.encode(email)}&token=$code"
                store.magicLinks[email.lowercase()] = link
                println("sign-in link for $email: $link")
                ok()
            }
            "flipboard/loginWithMagicLink" -> {
                val email = r.param("email")?.lowercase() ?: return fail(1107, "missing email")
                val code = store.magicCodes[email]
                if (code == null || code != r.param("token")) return loginFailure(1107, "This sign-in link is invalid or has expired")
                store.magicCodes.remove(email)
                val account = store.findAccount(email) ?: newAccount(email, null, email.substringBefore('@'), null)
                account.emailConfirmed = true
                userInfo(account)
            }
            "flipboard/login" -> {
                val account = store.findAccount(r.param("username")) ?: return loginFailure(1102, "No account with that username or email")
                if (account.password == null || account.password != r.param("password")) return loginFailure(1107, "Wrong password")
                userInfo(account)
            }
            "flipboard/connect" -> {
                val email = r.param("email") ?: return fail(1100, "missing email")
                if (!validEmail(email)) return fail(1100, "invalid email")
                if (store.findAccount(email) != null) return fail(3109, "An account with this email already exists")
                val password = r.param("password")
                if (password.isNullOrEmpty() || password.length < 6) return fail(1108, "The password is too short")
                userInfo(newAccount(email, password, r.param("realName") ?: email.substringBefore('@'), r.param("image")))
            }
            "flipboard/loginWithToken", "flipboard/connectWithSSOWithToken", "flipboard/loginWithSSOWithToken" ->
                fail(1110, "sign-in with ${r.param("service") ?: "this service"} is not available")
            "flipboard/updateAccountProfile" -> {
                val account = me ?: return fail(1102, "unknown user")
                r.param("privateProfile")?.let { account.privateProfile = it == "true" }
                r.param("realName")?.let { account.realName = it }
                r.param("image")?.let { account.image = it }
                r.param("description")?.let { account.description = it }
                val username = r.param("username")
                if (!username.isNullOrBlank() && username != account.username) {
                    if (!validUsername(username)) return fail(1106, "That username is not valid")
                    if (store.findAccount(username) != null) return fail(1105, "That username is taken")
                    account.username = username
                } else if (r.flag("generateUsername") && account.username.isBlank()) {
                    account.username = freeUsername(account.realName)
                }
                userInfo(account)
            }
            "flipboard/updateAccount" -> {
                val account = me ?: return fail(1102, "unknown user")
                // The password confirms the change; an account without one (signed in by link) sets it.
                if (account.password != null && account.password != r.param("password")) return fail(1107, "Wrong password")
                r.param("email")?.takeIf { it.isNotBlank() }?.let { email ->
                    if (!validEmail(email)) return fail(1100, "invalid email")
                    if (store.findAccount(email)?.let { it != account } == true) return fail(3109, "An account with this email already exists")
                    account.email = email
                }
                r.param("password")?.takeIf { it.isNotEmpty() }?.let { account.password = it }
                userInfo(account)
            }
            "flipboard/updateEmail" -> {
                val account = me ?: return fail(1102, "unknown user")
                val email = r.param("email") ?: return fail(1100, "missing email")
                if (!validEmail(email)) return fail(1100, "invalid email")
                if (store.findAccount(email)?.let { it != account } == true) return fail(3109, "An account with this email already exists")
                account.email = email
                account.emailConfirmed = false
                ok().also { it.addProperty("result", email) }
            }
            "flipboard/resendLastEmailConfirmation" -> if (me?.email != null) ok() else fail(1102, "no email to confirm")
            "flipboard/uploadImage" -> upload(r)
            "flipboard/checkUsername" -> {
                val username = r.param("username") ?: ""
                val valid = validUsername(username)
                val taken = store.findAccount(username)?.let { it != me } == true
                ok().also {
                    it.addProperty("username", username)
                    it.addProperty("valid", valid)
                    it.addProperty("available", valid && !taken)
                    if (taken) { it.addProperty("errorcode", 1105); it.addProperty("errormessage", "username taken") }
                }
            }
            "flipboard/checkEmail" -> {
                val email = r.param("email") ?: ""
                val wellFormed = validEmail(email)
                val taken = store.findAccount(email) != null
                ok().also {
                    it.addProperty("valid", wellFormed && !taken)
                    it.addProperty("available", wellFormed && !taken)
                    if (taken) { it.addProperty("errorcode", 3109); it.addProperty("errormessage", "email belongs to an existing account") }
                    else if (!wellFormed) { it.addProperty("errorcode", 1100); it.addProperty("errormessage", "invalid email") }
                }
            }
            "flipboard/changePassword" -> {
                val account = me ?: return fail(1102, "unknown user")
                if (account.password != r.param("password")) return fail(1107, "Wrong password")
                val newPassword = r.param("newPassword")
                if (newPassword.isNullOrEmpty() || newPassword.length < 6) return fail(1108, "The password is too short")
                account.password = newPassword
                ok()
            }
            "flipboard/createBoard" -> {
                val account = me ?: return fail(1102, "unknown user")
                val board = FlapStore.Board(store.nextId("board"), account.userid, r.param("title") ?: "", r.param("description") ?: "", r.param("rootTopic"))
                board.sections += r.list("addSection")
                board.rootTopic?.let { if (it !in board.sections) board.sections.add(0, it) }
                store.boards[board.boardId] = board
                boardsAnswer(listOf(board))
            }
            "flipboard/updateBoard" -> {
                val account = me ?: return fail(1102, "unknown user")
                val board = store.boards[r.param("boardId")]?.takeIf { it.ownerId == account.userid } ?: return fail(1404, "no such board")
                if (r.param("version") != null && r.int("version") != board.version) return fail(1409, "board changed since version ${r.int("version")}")
                r.list("addSection").forEach { if (it !in board.sections) board.sections += it }
                r.list("addMagazines").forEach { if (it !in board.sections) board.sections += it }
                board.sections.removeAll(r.list("removeSection").toSet())
                board.exclusions += r.list("addExclusion")
                board.exclusions.removeAll(r.list("removeExclusion").toSet())
                r.param("title")?.let { board.title = it }
                r.param("description")?.let { board.description = it }
                r.param("ranking")?.let { board.ranking = it }
                board.version++
                boardsAnswer(listOf(board))
            }
            "flipboard/deleteBoards" -> {
                val account = me ?: return fail(1102, "unknown user")
                r.list("boardId").forEach { id -> if (store.boards[id]?.ownerId == account.userid) store.boards.remove(id) }
                ok()
            }
            "flipboard/recommendBoards" -> {
                // Topics the user already has a board for are left out. Recommended: the topics of the
                // stories the user liked, flipped or commented on, most touched first. Editorial: every
                // broad topic, in the seed's order.
                val have = store.boards.values.filter { it.ownerId == me?.userid }.mapNotNull { it.rootTopic }.mapNotNull { store.findSection(it)?.remoteid }.toSet()
                val topics = store.sections.values.filter { it.feedType == "topic" && it.remoteid !in have }
                val touched = if (me == null) emptyList() else store.items.values.filter { item ->
                    me.userid in item.likes || item.authorId == me.userid || item.comments.any { it.userid == me.userid } ||
                        store.magazinesOf(me.userid).any { item.id in it.items }
                }
                val recommended = topics.map { t -> t to touched.count { t.remoteid in it.sections } }.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
                ok().also { o ->
                    o.add("recommendedResults", JsonArray().apply { recommended.forEach { add(topicInfo(it.remoteid)) } })
                    o.add("editorialResults", JsonArray().apply { topics.filter { it.parent == null }.forEach { add(topicInfo(it.remoteid)) } })
                }
            }
            "flipboard/sectionContentGuide" -> {
                // A board lists its topics; a topic its sub-topics, else the other broad topics; any
                // other section the broad topics. Sources that carry the section's stories come second.
                val id = r.param("section")
                val board = store.boards[id]
                val topic = store.findSection(id)?.takeIf { it.feedType == "topic" }
                val topics: List<String> = when {
                    board != null -> board.sections
                    topic != null -> store.subtopicsOf(topic.remoteid).map { it.remoteid }
                        .ifEmpty { store.sections.values.filter { it.feedType == "topic" && it.parent == null && it.remoteid != topic.remoteid }.map { it.remoteid } }
                    else -> store.sections.values.filter { it.feedType == "topic" && it.parent == null }.map { it.remoteid }
                }
                val shown = id?.let { store.feedItems(it, me) } ?: emptyList()
                val sources = store.sections.values.filter { s -> s.feedType != "topic" && s.remoteid != store.findSection(id)?.remoteid && shown.any { s.remoteid in it.sections } }
                ok().also { o ->
                    o.add("groups", JsonArray().apply {
                        if (topics.isNotEmpty()) add(JsonObject().apply { addProperty("title", "Topics"); add("sections", JsonArray().apply { topics.forEach { add(sectionLink(it)) } }) })
                        if (sources.isNotEmpty()) add(JsonObject().apply { addProperty("title", "Sources"); add("sections", JsonArray().apply { sources.forEach { add(sectionLink(it.remoteid)) } }) })
                    })
                }
            }
            "flipboard/customizeBoard" -> {
                // One group: the topic's sub-topics, those with stories preselected; a topic without
                // sub-topics is offered the other broad topics, none preselected.
                val root = store.findSection(r.param("topicId")) ?: return fail(1404, "no such topic")
                val subtopics = store.subtopicsOf(root.remoteid)
                val offered = subtopics.ifEmpty { store.sections.values.filter { it.feedType == "topic" && it.parent == null && it.remoteid != root.remoteid } }
                ok().also { o ->
                    o.add("groups", JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty("title", null as String?)
                            add("subsections", JsonArray().apply {
                                offered.forEach { t ->
                                    add(topicInfo(t.remoteid).apply { addProperty("preselect", subtopics.isNotEmpty() && store.items.values.any { t.remoteid in it.sections }) })
                                }
                            })
                        })
                    })
                }
            }
            "flipboard/negativePreferences" -> {
                val account = me ?: return fail(1102, "unknown user")
                val entry = "${r.param("type")}:${r.param("entity")}"
                if (r.flag("undo")) account.negativePreferences.remove(entry) else account.negativePreferences += entry
                ok()
            }
            else -> null
        }
    }

    // ---- v1/users ---------------------------------------------------------------------------

    private fun users(name: String, r: FlapRequest): Any? {
        val me = store.accounts[r.uid]
        return when (name) {
            "users/updateFeed" -> {
                val sectionIds = r.list("sections")
                val limit = r.int("limit", 30).let { if (it <= 0) 30 else it }
                val offset = r.param("pageKey")?.toIntOrNull() ?: 0
                // A reader without an account (user id 0) is given an anonymous one, told in the
                // stream's userMetadata item; the account is kept like any other.
                val anonymous = if (me == null && r.uid == 0L) Account(store.nextUserId(), "", null, null, "").also { it.anonymous = true; store.accounts[it.userid] = it } else null
                val viewer = me ?: anonymous
                val metadata = listOfNotNull(anonymous?.let { a -> JsonObject().apply { addProperty("type", "userMetadata"); add("user", JsonObject().apply { addProperty("userid", a.userid) }) } })
                if (r.param("nostream") != null) {
                    val stream = JsonArray()
                    metadata.forEach { stream.add(it) }
                    sectionIds.forEach { id -> feed(id, viewer, offset, limit).forEach { stream.add(it) } }
                    ok().also { it.add("stream", stream) }
                } else {
                    Answer.stream(metadata + sectionIds.flatMap { feed(it, viewer, offset, limit) })
                }
            }
            "users/edu" -> ok().also { o -> o.add("results", JsonArray()) } // no onboarding messages are kept
            else -> null
        }
    }

    /** A section's page as the streamed feed sends it: its metadata, its items, then the end-of-stream item. */
    private fun feed(sectionId: String, viewer: Account?, offset: Int, limit: Int): List<JsonObject> {
        val plainId = sectionId.replace("%2F", "/")
        if (viewer != null && plainId.startsWith("auth/flipboard/curator/notifications")) return notificationFeed(sectionId, viewer, offset, limit)
        val all = if (viewer != null && plainId == "auth/flipboard/curator/likes") {
            store.items.values.filter { viewer.userid in it.likes }.sortedByDescending { it.dateCreated }
        } else store.feedItems(sectionId, viewer)
        val out = ArrayList<JsonObject>()
        val meta = JsonObject()
        meta.addProperty("type", "metadata")
        meta.addProperty("sectionID", sectionId)
        meta.add("section", sectionInfo(sectionId, viewer))
        out += meta
        val page = all?.drop(offset)?.take(limit) ?: emptyList()
        val magazine = store.findMagazine(sectionId)?.takeIf { plainId.contains("magazine/") }
        val cover = magazine?.let { store.coverItemOf(it) }
        if (offset == 0 && magazine != null && cover?.image != null) out += JsonObject().apply {
            addProperty("type", "sectionCover"); addProperty("id", "cover-${magazine.target}"); addProperty("sectionID", sectionId)
            addProperty("title", magazine.title); addProperty("text", magazine.description); add("coverImage", image(cover.image))
        }
        if (offset == 0) sidebar(sectionId, viewer)?.let { out += it }
        page.forEach { out += feedItem(it, sectionId, viewer) }
        // What a feed has shown the viewer counts as read from the next time on (until marked unread).
        viewer?.readItems?.addAll(page.map { it.id })
        val end = JsonObject()
        end.addProperty("type", "metadata")
        end.addProperty("sectionID", sectionId)
        end.addProperty("EOS", true)
        val more = all != null && offset + limit < all.size
        if (more) end.addProperty("pageKey", (offset + limit).toString())
        end.addProperty("neverLoadMore", !more)
        end.addProperty("noItemStatus", if (all == null) 404 else -1)
        if (all.isNullOrEmpty()) end.addProperty("noItemsText", "Nothing here yet")
        out += end
        return out
    }

    /** The viewer's notifications as feed items, newest first; reading the first page clears the unread count. */
    private fun notificationFeed(sectionId: String, viewer: Account, offset: Int, limit: Int): List<JsonObject> {
        if (offset == 0) viewer.unread = 0
        val out = ArrayList<JsonObject>()
        viewer.notifications.drop(offset).take(limit).forEach { n ->
            val item = n.deepCopy()
            item.addProperty("notificationType", n.get("type").asString)
            item.addProperty("type", "notification")
            item.addProperty("sectionID", sectionId)
            store.accounts[n.get("userid").asString.toLong()]?.let { from ->
                item.add("authorImage", image(from.image))
                item.add("sectionLinks", JsonArray().apply { add(profileLink(from, viewer)) })
            }
            store.findItem(n.get("oid")?.asString)?.let { item.add("refersTo", feedItem(it, sectionId, viewer)) }
            out += item
        }
        val more = offset + limit < viewer.notifications.size
        out += JsonObject().apply {
            addProperty("type", "metadata"); addProperty("sectionID", sectionId); addProperty("EOS", true)
            if (more) addProperty("pageKey", (offset + limit).toString())
            addProperty("neverLoadMore", !more); addProperty("noItemStatus", -1)
        }
        return out
    }

    // ---- v1/social --------------------------------------------------------------------------

    private fun social(name: String, r: FlapRequest): Any? {
        val me = store.accounts[r.uid]
        return when (name) {
            "social/sectionSearch" -> search(r, me)
            "social/unreadCount" -> me?.let { a -> ok().also { it.addProperty("unreadCount", a.unread) } } ?: fail(1102, "unknown user")
            "social/activity" -> commentary(r.list("oid"), me, withComments = false)
            "social/commentary" -> commentary(r.list("oid"), me, withComments = true)
            "social/comments" -> comments(r, me)
            "social/registerNotification" -> me?.let { it.devices += r.param("registrationId") ?: ""; ok() } ?: fail(1102, "unknown user")
            "social/unregisterNotification" -> { store.accounts[r.param("userid")?.toLongOrNull() ?: r.uid]?.devices?.remove(r.param("registrationId")); ok() }
            "social/block", "social/unblock", "social/follow", "social/unfollow" -> {
                val account = me ?: return fail(1102, "unknown user")
                val targets = r.list("serviceUserid").mapNotNull { it.toLongOrNull() }.toMutableList()
                r.param("username")?.let { u -> store.findAccount(u)?.let { targets += it.userid } }
                if (targets.isEmpty() || targets.any { store.accounts[it] == null }) return fail(1102, "unknown user")
                targets.forEach { t ->
                    when (name) {
                        "social/block" -> { account.blocked += t; account.following -= t; store.accounts[t]?.following?.remove(account.userid) }
                        "social/unblock" -> account.blocked -= t
                        "social/follow" -> {
                            if (store.accounts[t]!!.blocked.contains(account.userid)) return fail(1403, "You can't follow this user")
                            if (account.following.add(t)) store.notify(t, "followYou", account, "${account.realName} followed you")
                        }
                        else -> account.following -= t
                    }
                }
                ok()
            }
            "social/blocks" -> me?.let { a -> ok().also { o -> o.add("items", JsonArray().apply { a.blocked.forEach { add(profileLink(store.accounts[it]!!, a)) } }) } } ?: fail(1102, "unknown user")
            "social/followers" -> {
                val target = store.accounts[r.param("serviceUserid")?.toLongOrNull() ?: r.uid] ?: return fail(1102, "unknown user")
                val followers = store.accounts.values.filter { target.userid in it.following }
                val offset = r.param("pageKey")?.toIntOrNull() ?: 0
                val page = followers.drop(offset).take(50)
                ok().also { o ->
                    o.add("items", JsonArray().apply { page.forEach { add(profileLink(it, me)) } })
                    if (offset + 50 < followers.size) o.addProperty("pageKey", (offset + 50).toString())
                }
            }
            "social/like", "social/unlike" -> {
                val account = me ?: return fail(1102, "unknown user")
                val item = store.findItem(r.param("oid")) ?: return fail(1404, "no such item")
                if (name == "social/like") {
                    if (item.likes.add(account.userid)) item.authorId?.let { store.notify(it, "like", account, "${account.realName} liked your story", item.id) }
                } else item.likes -= account.userid
                ok()
            }
            "social/vote" -> {
                val account = me ?: return fail(1102, "unknown user")
                val item = store.findItem(r.param("oid")) ?: return fail(1404, "no such item")
                item.votes[account.userid] = r.param("vote") ?: ""
                ok()
            }
            "social/shortenSection" -> {
                val sectionId = r.param("sectionid") ?: return fail(1400, "missing section")
                val permalink = "$baseUrl/section/${FlapStore.encode(sectionId)}" +
                    (if (r.param("createAction") == "inviteToContribute") store.findMagazine(sectionId)?.let { "?inviteToken=${it.inviteToken}" } ?: "" else "")
                ok().also { it.addProperty("result", shorten(permalink)); it.addProperty("permalink", permalink) }
            }
            "social/shortenURL" -> {
                val url = r.param("url") ?: return fail(1400, "missing url")
                ok().also { it.addProperty("result", shorten(url + (r.param("oid")?.let { o -> (if ('?' in url) "&" else "?") + "oid=" + FlapStore.encode(o) } ?: ""))) }
            }
            "social/lengthenURL" -> {
                val code = r.param("url")?.substringAfterLast('/') ?: ""
                val full = store.shortLinks[code] ?: return fail(1404, "unknown short link")
                ok().also { it.addProperty("result", full) }
            }
            "social/flagItem" -> {
                val target = r.param("oid") ?: r.param("section") ?: r.param("fuid")
                store.findItem(r.param("oid"))?.flags?.add("${r.param("type")}:${r.param("commentid") ?: ""}:${r.uid}")
                if (target == null) fail(1400, "nothing to report") else ok()
            }
            "social/flagAd" -> {
                // The report is kept; when the app asks for one, it gets a signed URL to PUT the
                // screenshot and the ad's JSON to (see adReportUpload).
                val id = store.nextId("adreport")
                val report = JsonObject().apply {
                    addProperty("id", id); addProperty("userid", r.uid); addProperty("queryId", r.param("queryId"))
                    addProperty("section", r.param("section")); addProperty("type", r.param("type"))
                    add("report", runCatching { JsonParser.parseString(String(r.body, Charsets.UTF_8)) }.getOrNull() ?: JsonNull.INSTANCE)
                    addProperty("signature", java.util.UUID.randomUUID().toString())
                    add("attachments", JsonArray())
                }
                store.adReports[id] = report
                ok().also { o -> if (r.flag("needsSignedUrl")) o.addProperty("presignedUrl", "$baseUrl/v1/adReports/$id?signature=${report.get("signature").asString}") }
            }
            "social/markUnread" -> {
                val account = me ?: return fail(1102, "unknown user")
                val items = r.list("oid").mapNotNull { store.findItem(it) }
                if (items.isEmpty()) return fail(1404, "no such item")
                items.forEach { account.readItems.remove(it.id) }
                ok().also { o ->
                    o.add("result", JsonObject().apply {
                        addProperty("sectionid", r.param("sectionid"))
                        add("oids", JsonArray().apply { items.forEach { add(it.id) } })
                        addProperty("unreadCount", store.feedItems(r.param("sectionid") ?: "", account)?.count { it.id !in account.readItems } ?: items.size)
                    })
                }
            }
            "social/disinterest" -> {
                val account = me ?: return fail(1102, "unknown user")
                val type = r.param("type")
                val id = r.param("id")
                if (type !in setOf("topic", "url") || id.isNullOrEmpty()) return fail(1400, "type must be topic or url, with an id")
                val sectionId = r.param("sectionid")?.takeIf { it.isNotEmpty() }
                account.disinterests.removeAll { it.type == type && it.id == id && it.sectionId == sectionId }
                if (!r.flag("undo")) account.disinterests += FlapStore.Disinterest(type!!, id, sectionId, r.param("time")?.toLongOrNull() ?: System.currentTimeMillis())
                ok()
            }
            "social/compose" -> {
                val account = me ?: return fail(1102, "unknown user")
                val url = r.param("url")
                val source = store.items.values.firstOrNull { url != null && it.sourceURL == url }
                val item = Item(store.nextId("i"), source?.title ?: url ?: (r.param("message") ?: "").take(80), r.param("message") ?: "", url ?: "", source?.image, account.userid)
                store.items[item.id] = item
                val targets = r.list("target")
                for (t in targets) {
                    val magazine = store.findMagazine(t) ?: return fail(1404, "no such magazine: $t")
                    if (magazine.ownerId != account.userid && account.userid !in magazine.contributors) return fail(1403, "You can't flip into this magazine")
                    magazine.items.add(0, item.id)
                    store.accounts.values.filter { magazine.remoteid in it.notifiedMagazines }.forEach { store.notify(it.userid, "addedPost", account, "${account.realName} flipped into ${magazine.title}", item.id) }
                }
                ok().also { it.addProperty("result", item.socialId) }
            }
            "social/reply" -> {
                val account = me ?: return fail(1102, "unknown user")
                val item = store.findItem(r.param("oid")) ?: return fail(1404, "no such item")
                val text = r.param("text")?.trim()
                if (text.isNullOrEmpty()) return fail(1400, "The comment is empty")
                val parent = r.param("parent")?.takeIf { p -> item.comments.any { it.id == p } }
                val comment = FlapStore.Comment(store.nextId("c"), account.userid, text, parent, r.flag("anonymous"))
                item.comments += comment
                item.authorId?.let { store.notify(it, "comment", account, "${account.realName} commented: $text", item.id) }
                parent?.let { p -> item.comments.first { it.id == p }.userid.let { store.notify(it, "comment", account, "${account.realName} replied: $text", item.id) } }
                ok().also { o ->
                    o.addProperty("id", comment.id)
                    o.addProperty("action", "comment")
                    o.add("result", JsonObject().apply { addProperty("id", comment.id); addProperty("oid", item.socialId) })
                }
            }
            "social/replyRemove" -> {
                val account = me ?: return fail(1102, "unknown user")
                val item = store.findItem(r.param("oid")) ?: return fail(1404, "no such item")
                val comment = item.comments.firstOrNull { it.id == r.param("target") } ?: return fail(1404, "no such comment")
                if (comment.userid != account.userid) return fail(1403, "You can't remove this comment")
                item.comments.removeAll { it == comment || it.parent == comment.id }
                ok().also { it.add("result", JsonObject().apply { addProperty("id", comment.id) }) }
            }
            "social/reserveURL" -> ok().also { it.addProperty("result", "$baseUrl/v1/social/image/${store.nextId("img")}.jpg") }
            "social/imageURL" -> upload(r)
            "social/getMyThanksLists" -> ok().also { o ->
                // The lists of the page asked for ("local": the local TV channels), nearest first.
                val lists = store.sections.values.filter { it.feedType == r.param("pageKey") }
                o.add("items", JsonArray().apply { lists.forEachIndexed { i, s -> add(tocSection(s.remoteid).apply { addProperty("proximityRank", i + 1) }) } })
            }
            "social/getMyFlipboardLists" -> if (r.param("pageKey") == "local") nearby(r) else ok().also { it.add("items", JsonArray()) }
            "social/getState" -> me?.let { userState(it) } ?: fail(1102, "unknown user")
            "social/putState" -> {
                val account = me ?: return fail(1102, "unknown user")
                val revision = r.param("revision")?.toIntOrNull()
                if (revision != null && revision != account.stateRevision) return userState(account).also { it.addProperty("success", false); it.addProperty("errorcode", 1409); it.addProperty("errormessage", "stale revision") }
                val data = r.param("data") ?: return fail(1400, "missing data")
                account.stateData = JsonParser.parseString(data)
                account.stateRevision++
                userState(account)
            }
            "social/magazineNotifications" -> {
                val account = me ?: return fail(1102, "unknown user")
                ok().also { o -> o.add("result", JsonObject().apply { add("results", JsonArray().apply { account.notifiedMagazines.mapNotNull { store.findMagazine(it) }.forEach { add(magazineJson(it)) } }) }) }
            }
            "social/enableMagazineNotifications", "social/disableMagazineNotifications" -> {
                val account = me ?: return fail(1102, "unknown user")
                val ids = r.list("sectionIds").map { store.findMagazine(it)?.remoteid ?: return fail(1404, "no such magazine: $it") }
                if (name.startsWith("social/enable")) account.notifiedMagazines += ids else account.notifiedMagazines -= ids.toSet()
                ok()
            }
            else -> null
        }
    }

    // ---- v1/curator -------------------------------------------------------------------------

    private fun curator(name: String, r: FlapRequest): JsonElement? {
        val me = store.accounts[r.uid]
        return when (name) {
            "curator/galleNex" -> {
                val account = me ?: return fail(1102, "unknown user")
                val title = r.param("title")?.trim()
                if (title.isNullOrEmpty()) return fail(1400, "A magazine needs a title")
                if (store.magazinesOf(account.userid).any { it.title.equals(title, true) }) return fail(1105, "You already have a magazine with this title")
                val magazine = store.createMagazine(account.userid, title, r.param("description") ?: "", r.param("magazineVisibility") ?: "public")
                ok().also { it.add("magazine", magazineJson(magazine)); it.add("result", magazineJson(magazine)) }
            }
            "curator/magazines" -> {
                val owner = store.accounts[r.param("ownerid")?.toLongOrNull() ?: r.uid] ?: return fail(1102, "unknown user")
                magazineList(store.magazinesOf(owner.userid).filter { it.visibility == "public" || owner == me || me?.userid in it.contributors })
            }
            "curator/contributorMagazines" -> {
                val who = r.param("contributorid")?.toLongOrNull() ?: r.uid
                magazineList(store.magazines.filter { who in it.contributors })
            }
            "curator/magazineContributors" -> {
                val magazine = store.findMagazine(r.param("sectionid")) ?: return fail(1404, "no such magazine")
                contributors((listOf(magazine.ownerId) + magazine.contributors).mapNotNull { store.accounts[it] }, me, magazine.ownerId)
            }
            "curator/acceptContributorInvite" -> {
                val account = me ?: return fail(1102, "unknown user")
                val magazine = store.findMagazine(r.param("target")) ?: return fail(1404, "no such magazine")
                if (magazine.inviteToken != r.param("inviteToken")) return fail(1403, "This invitation is no longer valid")
                if (!account.emailConfirmed) return fail(1118, "Confirm your email first").also { it.add("requirementsFailed", JsonArray().apply { add("emailVerified") }) }
                magazine.contributors += account.userid
                store.notify(magazine.ownerId, "acceptedYourInvite", account, "${account.realName} joined ${magazine.title}")
                ok().also { it.add("magazine", magazineJson(magazine)) }
            }
            "curator/removeContributor" -> {
                val account = me ?: return fail(1102, "unknown user")
                val magazine = store.findMagazine(r.param("target")) ?: return fail(1404, "no such magazine")
                val who = r.param("contributorid")?.toLongOrNull() ?: return fail(1400, "missing contributor")
                if (magazine.ownerId != account.userid && who != account.userid) return fail(1403, "Only the owner can remove contributors")
                if (!magazine.contributors.remove(who)) return fail(1404, "not a contributor")
                ok().also { it.add("result", JsonObject().apply { addProperty("contributorid", who.toString()) }) }
            }
            "curator/moveMagazineAfterMagazine" -> {
                val account = me ?: return fail(1102, "unknown user")
                val moving = store.findMagazine(r.param("moveId"))?.takeIf { it.ownerId == account.userid } ?: return fail(1404, "no such magazine")
                store.magazines.remove(moving)
                val anchor = store.findMagazine(r.param("anchorId"))
                store.magazines.add(if (anchor == null) 0 else store.magazines.indexOf(anchor) + 1, moving)
                ok()
            }
            "curator/editMagazine" -> {
                val account = me ?: return fail(1102, "unknown user")
                val magazine = store.findMagazine(r.param("target")) ?: return fail(1404, "no such magazine")
                if (magazine.ownerId != account.userid) return fail(1403, "Only the owner can edit this magazine")
                r.params("key").zip(r.params("value")).forEach { (key, value) ->
                    when (key) {
                        "magazineVisibility" -> magazine.visibility = value
                        "title" -> magazine.title = value
                        "description" -> magazine.description = value
                        "magazineContributorsCanInviteOthers" -> magazine.canInvite = value == "true"
                        "magazinePinnedItem" -> magazine.pinnedItem = value.takeIf { it.isNotEmpty() }
                        "magazineCoverItemId" -> magazine.coverItem = if (value.isEmpty()) null else
                            store.findItem(value)?.id?.takeIf { it in magazine.items } ?: return fail(1404, "That story is not in this magazine")
                    }
                }
                ok().also { it.add("result", magazineJson(magazine)) }
            }
            "curator/removeItem" -> {
                val account = me ?: return fail(1102, "unknown user")
                val magazine = store.findMagazine(r.param("target")) ?: return fail(1404, "no such magazine")
                val item = store.findItem(r.param("oid"))?.takeIf { it.id in magazine.items } ?: return fail(1404, "That story is not in this magazine")
                // The owner removes any story; a contributor the stories they flipped.
                if (magazine.ownerId != account.userid && !(account.userid in magazine.contributors && item.authorId == account.userid)) return fail(1403, "You can't remove this story")
                magazine.items.remove(item.id)
                if (magazine.coverItem == item.id) magazine.coverItem = null
                if (magazine.pinnedItem == item.id || magazine.pinnedItem == item.socialId) magazine.pinnedItem = null
                ok().also { o -> o.add("result", JsonObject().apply { addProperty("target", magazine.target); addProperty("oid", item.id); addProperty("itemCount", magazine.items.size) }) }
            }
            "curator/destroyMagazine" -> {
                val account = me ?: return fail(1102, "unknown user")
                val magazine = store.findMagazine(r.param("target")) ?: return fail(1404, "no such magazine")
                if (magazine.ownerId != account.userid) return fail(1403, "Only the owner can delete this magazine")
                store.destroyMagazine(magazine)
                ok()
            }
            else -> null
        }
    }

    /**
     * The sidebar a section's first page brings: a topic's sub-topics as its tabs (the topic first),
     * a profile's pagebox with its follower count and its link; null for other sections.
     */
    private fun sidebar(sectionId: String, viewer: Account?): JsonObject? {
        val group = JsonObject()
        val hint = JsonObject()
        val subtopics = store.subtopicsOf(sectionId)
        val profile = store.findProfile(sectionId)
        if (subtopics.isNotEmpty()) {
            hint.addProperty("type", "tabs")
            group.add("items", JsonArray().apply {
                (listOf(sectionId) + subtopics.map { it.remoteid }).forEach { id ->
                    add(JsonObject().apply { addProperty("type", "section"); addProperty("remoteid", id); add("section", sectionLink(id)) })
                }
            })
        } else if (profile != null) {
            hint.addProperty("type", "pageboxProfile"); hint.addProperty("style", "profile")
            val followers = store.accounts.values.count { profile.userid in it.following }
            group.add("metrics", JsonArray().apply {
                add(JsonObject().apply { addProperty("type", "follower"); addProperty("value", followers.toString()); addProperty("displayName", "Followers"); addProperty("raw", followers) })
            })
        } else return null
        group.addProperty("groupId", hint.get("type").asString)
        group.add("renderHints", JsonArray().apply { add(hint) })
        return JsonObject().apply {
            addProperty("type", "sidebar"); addProperty("sidebarType", "sidebar"); addProperty("sectionID", sectionId)
            add("groups", JsonArray().apply { add(group) })
            profile?.let { add("profileSectionLink", profileLink(it, viewer)) }
        }
    }

    // ---- v1/community -----------------------------------------------------------------------

    private fun community(name: String, r: FlapRequest): JsonElement? {
        val me = store.accounts[r.uid]
        return when (name) {
            "community/members", "community/experts" -> {
                // The experts of a group are its owner and contributors.
                val experts = name == "community/experts" || r.param("filter") == "experts"
                val magazine = store.findMagazine(r.param("target")) ?: return fail(1404, "no such group")
                val all = (listOf(magazine.ownerId) + magazine.contributors + magazine.members).distinct()
                    .filter { !experts || it == magazine.ownerId || it in magazine.contributors }
                val offset = r.param("pageKey")?.toIntOrNull() ?: 0
                val limit = r.int("limit", 50).coerceAtLeast(1)
                contributors(all.drop(offset).take(limit).mapNotNull { store.accounts[it] }, me).also {
                    if (offset + limit < all.size) it.addProperty("pageKey", (offset + limit).toString())
                }
            }
            "community/member" -> {
                val who = r.param("ownerid")?.toLongOrNull() ?: r.uid
                groupList(who)
            }
            "community/join", "community/unjoin" -> {
                val account = me ?: return fail(1102, "unknown user")
                val magazine = store.findMagazine(r.param("target")) ?: return fail(1404, "no such group")
                if (name == "community/join") magazine.members += account.userid else magazine.members -= account.userid
                groupList(account.userid)
            }
            else -> null
        }
    }

    // ---- v1/content --------------------------------------------------------------------------

    private fun content(name: String, r: FlapRequest): Any? {
        val me = store.accounts[r.uid]
        return when (name) {
            "content/relatedStories" -> {
                // One group item holding the newest stories of the section (an author's profile, a
                // topic...) that the viewer hasn't read yet, read ones after them.
                val sectionId = r.param("sectionid") ?: return fail(1400, "missing section")
                val stories = store.feedItems(sectionId, me) ?: return Answer.json(404, fail(1404, "no such section"))
                val ordered = stories.sortedBy { me != null && it.id in me.readItems }.take(10)
                Answer.stream(listOf(JsonObject().apply {
                    addProperty("type", "group"); addProperty("id", "related-" + store.nextId("g")); addProperty("sectionID", sectionId)
                    addProperty("title", "More stories"); addProperty("groupType", "relatedStories")
                    add("items", JsonArray().apply { ordered.forEach { add(feedItem(it, sectionId, me)) } })
                }))
            }
            else -> null
        }
    }

    /** The PUT of an ad report's attachments to the signed URL social/flagAd handed out. */
    private fun adReportUpload(r: FlapRequest, id: String?): Answer {
        val report = store.adReports[id] ?: return Answer.json(404, fail(404, "no such ad report"))
        if (r.method != "PUT") return Answer.json(405, fail(405, "PUT the attachments"))
        if (r.param("signature") != report.get("signature").asString) return Answer.json(403, fail(403, "bad signature"))
        val files = multipartFiles(r)
        files.forEach { (name, bytes) ->
            val url = "$baseUrl/v1/adReports/$id/${report.getAsJsonArray("attachments").size()}"
            store.uploads[url] = bytes
            report.getAsJsonArray("attachments").add(JsonObject().apply { addProperty("name", name); addProperty("url", url); addProperty("size", bytes.size) })
        }
        val names = files.map { it.first }
        return Answer.ok(ok().also { o -> o.add("received", JsonArray().apply { names.forEach { add(it) } }) })
    }

    /**
     * The ad server (the app's Flint base URL, BaseUrlSettings, pointed here): it keeps each query
     * for a section's ad slot (v1/ads/query) or a promoted collection (v1/ads/collection) and, with
     * no campaigns to place, answers each with no fill (no ads, an empty collection).
     */
    private fun ads(r: FlapRequest, kind: String?): Answer {
        val target = when (kind) {
            "query" -> r.param("section_id")
            "collection" -> r.param("collection_id")
            else -> return Answer.json(404, fail(404, "no such ad endpoint"))
        } ?: return Answer.json(400, fail(1400, "missing section or collection"))
        store.adQueries += kind to target
        return Answer.ok(ok().also { it.add(if (kind == "query") "ads" else "stream", JsonArray()) })
    }

    // ---- v1/userstate -----------------------------------------------------------------------

    private fun userstate(name: String, r: FlapRequest): JsonElement? {
        val account = store.accounts[r.uid] ?: return fail(1102, "unknown user")
        return when (name) {
            "userstate/getCarouselFavorites" -> favorites(account)
            "userstate/addCarouselFavorites" -> {
                val adding = r.list("sections") + listOfNotNull(r.param("sectionId"))
                val max = store.config.get("maxFavoritesCount")?.asInt ?: 30
                if (account.favorites.size + adding.count { it !in account.favorites } > max) {
                    return fail(1413, "Your home holds at most $max favorites").also { it.add("favorites", favorites(account)); it.addProperty("maxReached", true) }
                }
                adding.forEach { if (it !in account.favorites) account.favorites += it; account.optOut -= it }
                account.favoritesVersion++
                ok().also { it.add("favorites", favorites(account)) }
            }
            "userstate/removeCarouselFavorites" -> {
                account.favorites.removeAll(r.list("sections").toSet())
                account.favoritesVersion++
                ok().also { it.addProperty("result", account.favoritesVersion) }
            }
            "userstate/moveCarouselFavorite" -> {
                val from = r.int("fromIndex", -1)
                val to = r.int("toIndex", -1)
                if (from !in account.favorites.indices || to !in account.favorites.indices) return fail(1400, "index out of range")
                account.favorites.add(to, account.favorites.removeAt(from))
                account.favoritesVersion++
                ok().also { it.addProperty("result", account.favoritesVersion) }
            }
            "userstate/optoutCarouselFavorite" -> {
                r.list("removeSections").forEach { account.optOut += it; account.favorites -= it }
                r.list("addSections").forEach { account.optOut -= it }
                account.favoritesVersion++
                favorites(account)
            }
            else -> null
        }
    }

    // ---- static files, usage, issue tracker ---------------------------------------------------

    private fun staticFile(r: FlapRequest, fileName: String): Answer {
        val content: JsonElement = when (fileName) {
            "config.json" -> JsonObject().apply {
                // The seed names this server's own pages by path; the app gets them on its base URL.
                store.config.entrySet().forEach { (k, v) -> add(k, (v as? JsonPrimitive)?.takeIf { it.isString }?.let { JsonPrimitive(onBase(it.asString)) } ?: v) }
            }
            "trending_searches.json" -> JsonArray().apply { store.trendingSearches.forEach { add(it) } }
            "contentGuide.json" -> contentGuide(r)
            else -> return Answer.json(404, fail(404, "no static file $fileName"))
        }
        val bytes = content.toString().toByteArray(Charsets.UTF_8)
        val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        val headers = mapOf("ETag" to etag, "Last-Modified" to format.format(Date(startedAt)))
        if (r.header("If-None-Match") == etag) return Answer(304, "application/json", ByteArray(0), headers)
        return Answer(200, "application/json; charset=utf-8", bytes, headers)
    }

    private fun contentGuide(r: FlapRequest): JsonObject {
        val locale = r.param("locale")
        val editions = JsonArray()
        store.editions.forEachIndexed { i, e ->
            val copy = e.asJsonObject.deepCopy()
            copy.addProperty("currentEdition", if (locale == null) i == 0 else copy.get("locale")?.asString == locale)
            editions.add(copy)
        }
        val folder = JsonObject()
        folder.addProperty("title", "Topics")
        folder.add("sections", JsonArray().apply { store.sections.values.filter { it.feedType == "topic" }.forEach { add(tocSection(it.remoteid)) } })
        val sources = JsonObject()
        sources.addProperty("title", "Sources")
        sources.add("sections", JsonArray().apply {
            store.sections.values.filter { it.feedType != "topic" }.forEach { add(tocSection(it.remoteid)) }
            store.magazines.filter { it.visibility == "public" }.forEach { add(tocSection(it.remoteid)) }
        })
        return JsonObject().apply {
            add("sections", JsonArray().apply { add(folder); add(sources) })
            add("editions", editions)
        }
    }

    private fun usage(r: FlapRequest): Answer {
        // The app sends the events as the form field "data"
        val text = (r.param("data") ?: String(r.body, Charsets.UTF_8)).trim()
        if (text.isEmpty()) return Answer.json(400, fail(400, "no usage events"))
        val parsed = try {
            JsonParser.parseString(text)
        } catch (e: Exception) {
            return Answer.json(400, fail(400, "usage events are not JSON"))
        }
        if (parsed.isJsonArray) parsed.asJsonArray.forEach { store.usageEvents += it } else store.usageEvents += parsed
        return Answer.ok(ok().also { it.addProperty("received", if (parsed.isJsonArray) parsed.asJsonArray.size() else 1) })
    }

    /** The issue tracker's REST calls (flipboard/jira/JiraApi, rest/api/N/...): create an issue, attach files to it, search people. */
    private fun jira(r: FlapRequest): Answer {
        val path = r.segments.drop(3) // rest/api/2/...
        return when {
            path == listOf("issue") && r.method == "POST" -> {
                // This stub stores any JSON object it parses as the issue without checking its
                // fields. Jira instead answers 400 when the project, the issue type or the summary
                // is missing. A body that is not a JSON object makes this line throw, so handle
                // answers 500 rather than 400.
                val issue = JsonParser.parseString(String(r.body, Charsets.UTF_8)).asJsonObject
                val projectField = issue.getAsJsonObject("fields")?.getAsJsonObject("project")
                // Jira lets a project be given by its numeric id, such as "10000". That id is not
                // all letters, so here it becomes "ISSUE", whereas Jira would use that project's
                // own key.
                val project = (projectField?.get("key") ?: projectField?.get("id"))?.asString?.takeIf { p -> p.all { it.isLetter() } }?.uppercase() ?: "ISSUE"
                // Jira numbers issues within each project, but this stub counts every stored issue
                // across all projects. After ABC-1, the first issue of project XYZ is XYZ-2 here,
                // where Jira would make it XYZ-1.
                val key = "$project-${store.issues.size + 1}"
                store.issues[key] = issue
                Answer.json(201, JsonObject().apply { addProperty("id", store.issues.size.toString()); addProperty("key", key); addProperty("self", "$baseUrl/rest/api/${r.segments[2]}/issue/$key") })
            }
            // This branch takes any HTTP method and checks no headers. Jira's add-attachment call
            // accepts only POST and refuses a request that lacks the X-Atlassian-Token: no-check
            // header.
            path.size == 3 && path[0] == "issue" && path[2] == "attachments" -> {
                val issue = store.issues[path[1]] ?: return Answer.json(404, JsonObject().apply { add("errorMessages", JsonArray().apply { add("Issue does not exist") }) })
                val list = issue.getAsJsonArray("attachments") ?: JsonArray().also { issue.add("attachments", it) }
                val added = JsonArray()
                multipartFiles(r).forEach { (name, bytes) ->
                    val url = "$baseUrl/rest/api/3/attachment/content/${path[1]}/${list.size()}"
                    store.uploads[url] = bytes
                    // Jira describes each attachment with more fields, among them id, self,
                    // author, created and mimeType. This stub gives only filename, content and
                    // size. Its content URL names the issue key and the attachment's index rather
                    // than an attachment id, and always says version 3, whatever version the
                    // request used.
                    val entry = JsonObject().apply { addProperty("filename", name); addProperty("content", url); addProperty("size", bytes.size) }
                    list.add(entry)
                    added.add(entry)
                }
                Answer.ok(added)
            }
            path.size == 2 && path[0] == "issue" && r.method == "GET" -> {
                val issue = store.issues[path[1]] ?: return Answer.json(404, JsonObject().apply { add("errorMessages", JsonArray().apply { add("Issue does not exist") }) })
                val wanted = r.list("fields").toSet()
                // Jira's answer for an issue also carries the issue's own id and expand. Here only
                // key, self and fields come back, and fields holds the stored fields just as they
                // were posted.
                Answer.ok(JsonObject().apply {
                    addProperty("key", path[1]); addProperty("self", "$baseUrl/rest/api/3/issue/${path[1]}")
                    add("fields", JsonObject().apply {
                        issue.getAsJsonObject("fields")?.entrySet()?.forEach { (k, v) -> if (wanted.isEmpty() || k in wanted) add(k, v) }
                        if (wanted.isEmpty() || "attachment" in wanted) add("attachment", issue.getAsJsonArray("attachments") ?: JsonArray())
                    })
                })
            }
            path.size == 4 && path[0] == "attachment" && path[1] == "content" -> {
                val bytes = store.uploads["$baseUrl/rest/api/3/attachment/content/${path[2]}/${path[3]}"]
                    ?: return Answer.json(404, JsonObject().apply { add("errorMessages", JsonArray().apply { add("Attachment does not exist") }) })
                Answer(200, "application/octet-stream", bytes)
            }
            // Jira's user/picker answers an object with users, total and header. This stub gives
            // user/picker the same plain array as user/search.
            path.firstOrNull() == "user" && path.getOrNull(1) == "search" || path.firstOrNull() == "user" && path.getOrNull(1) == "picker" -> {
                val q = (r.param("username") ?: r.param("query") ?: "").lowercase()
                Answer.ok(JsonArray().apply {
                    store.accounts.values.filter { q.isNotEmpty() && (it.username.lowercase().contains(q) || it.realName.lowercase().contains(q)) }.forEach { a ->
                        add(JsonObject().apply {
                            addProperty("accountId", a.userid.toString()); addProperty("name", a.username); addProperty("key", a.username); addProperty("displayName", a.realName)
                            addProperty("emailAddress", a.email)
                            // Jira gives avatarUrls in several sizes (16x16, 24x24, 32x32 and
                            // 48x48), while this stub gives only 48x48.
                            add("avatarUrls", JsonObject().apply { addProperty("48x48", onBase(a.image)) })
                        })
                    }
                })
            }
            else -> Answer.json(404, JsonObject().apply { add("errorMessages", JsonArray().apply { add("No such resource") }) })
        }
    }

    /** The files of a multipart/form-data body: each part's file name (else its name) and its bytes. */
    private fun multipartFiles(r: FlapRequest): List<Pair<String, ByteArray>> {
        val boundary = r.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val text = String(r.body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val split = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = part.substring(0, split)
            val name = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                ?: Regex("[;\\s]name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    // ---- search -------------------------------------------------------------------------------

    private fun search(r: FlapRequest, me: Account?): Any {
        val q = (r.param("q") ?: "").trim().lowercase()
        val wanted = r.param("see_more") ?: r.param("categories")?.takeIf { it != "medium2" }
        val perCategory = r.param("aggregate_result_count")?.toIntOrNull() ?: if (r.param("see_more") != null) 50 else 5
        fun matches(vararg texts: String?) = q.isNotEmpty() && texts.any { it?.lowercase()?.contains(q) == true }
        val categories = LinkedHashMap<String, Pair<String, List<JsonObject>>>()
        categories["topic"] = "Topics" to store.sections.values.filter { it.feedType == "topic" && matches(it.title, it.description) }.map { searchItem(it.remoteid, it.title, it.description, "topic", it.image) }
        categories["magazine"] = "Magazines" to store.magazines.filter { it.visibility == "public" && matches(it.title, it.description) }.map { searchItem(it.remoteid, it.title, it.description, "magazine", null) }
        categories["profile"] = "People" to store.accounts.values.filter { !it.privateProfile && it.userid !in (me?.blocked ?: emptySet<Long>()) && matches(it.username, it.realName) }
            .map { a -> searchItem(a.profileId, a.realName, a.description, "profile", a.image).apply { addProperty("id", a.userid.toString()); addProperty("username", a.username); addProperty("displayName", a.realName); addProperty("avatarUrl", onBase(a.image)) } }
        categories["feed"] = "Sources" to store.sections.values.filter { it.feedType != "topic" && matches(it.title, it.description) }.map { searchItem(it.remoteid, it.title, it.description, it.feedType, it.image) }
        categories["story"] = "Stories" to store.items.values.filter { !store.isMuted(me, it) && matches(it.title, it.text) }.map { searchItem(it.socialId, it.title, it.text, "story", it.image).apply { addProperty("url", it.sourceURL) } }
        val stream = JsonArray()
        categories.filter { wanted == null || it.key == wanted }.forEach { (key, value) ->
            if (value.second.isEmpty()) return@forEach
            stream.add(JsonObject().apply {
                addProperty("category", key)
                addProperty("categoryTitle", value.first)
                add("searchResultItems", JsonArray().apply { value.second.take(perCategory).forEach { add(it) } })
                if (value.second.size > perCategory) addProperty("moreResult", key)
            })
        }
        if (r.param("nostream") != null) return ok().also { it.add("stream", stream) }
        return Answer.stream(stream.toList())
    }

    private fun searchItem(remoteid: String, title: String, description: String?, feedType: String, image: String?) = JsonObject().apply {
        addProperty("remoteid", remoteid); addProperty("title", title); addProperty("description", description)
        addProperty("feedType", feedType); addProperty("service", "flipboard"); addProperty("imageURL", onBase(image)); addProperty("imageUrl", onBase(image))
    }

    /**
     * The local topics within 300 km of the request's lat and lon, closest first, each with its
     * proximityRank (1 for the closest).
     */
    private fun nearby(r: FlapRequest): JsonObject {
        val lat = r.param("lat")?.toDoubleOrNull()
        val lon = r.param("lon")?.toDoubleOrNull()
        if (lat == null || lon == null) return fail(1400, "lat and lon are required")
        val near = store.localTopics.map { it to distanceKm(lat, lon, it.latitude, it.longitude) }.filter { it.second <= 300 }.sortedBy { it.second }
        return ok().also { o ->
            o.add("items", JsonArray().apply {
                near.forEachIndexed { i, (t, _) ->
                    add(JsonObject().apply {
                        addProperty("remoteid", t.remoteid); addProperty("title", t.title); addProperty("feedType", "topic")
                        addProperty("service", "flipboard"); addProperty("proximityRank", i + 1)
                    })
                }
            })
        }
    }

    /** The great-circle distance in km between two points given in degrees. */
    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2.0) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2.0)
        return 6371 * 2 * Math.asin(Math.sqrt(a))
    }

    // ---- JSON of the model classes ------------------------------------------------------------

    private fun ok(): JsonObject = JsonObject().apply {
        addProperty("success", true); addProperty("code", 200); addProperty("time", System.currentTimeMillis() / 1000)
    }

    private fun fail(code: Int, message: String): JsonObject = JsonObject().apply {
        addProperty("success", false); addProperty("code", code); addProperty("errorcode", code)
        addProperty("errormessage", message); addProperty("displaymessage", message); addProperty("message", message)
        addProperty("time", System.currentTimeMillis() / 1000)
    }

    /** A refused sign-in: loginDetails.error 3111 tells the app to show the server's message. */
    private fun loginFailure(code: Int, message: String) = fail(code, message).apply { add("loginDetails", JsonObject().apply { addProperty("error", 3111) }) }

    /** [url] as the app reaches it: the seed names this server's own images by path ("/images/..."), on its base URL. */
    private fun onBase(url: String?): String? = if (url?.startsWith("/") == true) baseUrl + url else url

    /** The seed's page [name] as a plain HTML page: its title and text. */
    private fun page(name: String?): Answer {
        val page = name?.let { store.pages.getAsJsonObject(it) } ?: return Answer.json(404, fail(404, "no page $name"))
        val title = page.get("title").asString
        val html = "<!DOCTYPE html><html><head><title>$title</title></head><body><h1>$title</h1><p>${page.get("text").asString}</p></body></html>"
        return Answer(200, "text/html; charset=utf-8", html.toByteArray(Charsets.UTF_8))
    }

    /** A small plain image for an image path the seed names: one colour taken from the path, PNG or JPEG as the name ends. */
    private fun plainImage(path: String): Answer {
        val format = if (path.endsWith(".png")) "png" else "jpeg"
        val picture = java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val colour = path.hashCode() and 0xFFFFFF
        for (x in 0 until picture.width) for (y in 0 until picture.height) picture.setRGB(x, y, colour)
        val bytes = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(picture, format, it) }.toByteArray()
        return Answer(200, "image/$format", bytes)
    }

    private fun image(path: String?): JsonElement = if (path == null) JsonNull.INSTANCE else JsonObject().apply {
        val url = onBase(path)
        addProperty("smallURL", url); addProperty("mediumURL", url); addProperty("largeURL", url); addProperty("originalURL", url)
        addProperty("original_width", 800); addProperty("original_height", 600); addProperty("originalWidth", 800); addProperty("originalHeight", 600)
    }

    private fun userInfo(a: Account): JsonObject = ok().apply {
        addProperty("userid", a.userid)
        addProperty("username", a.username)
        addProperty("privateProfile", a.privateProfile)
        add("myServices", JsonArray().apply {
            // An anonymous account has no sign-in of its own on the server's service.
            if (!a.anonymous) add(JsonObject().apply {
                addProperty("service", "flipboard"); addProperty("userid", a.userid.toString()); addProperty("screenname", a.username)
                addProperty("name", a.realName); addProperty("email", a.email); addProperty("profileImageUrl", onBase(a.image))
                addProperty("description", a.description); addProperty("privateProfile", a.privateProfile)
                addProperty("confirmedEmail", a.emailConfirmed); addProperty("dateCreated", a.created)
                addProperty("profileUrl", "$baseUrl/@${a.username}"); add("profileSection", profileLink(a, a))
            })
        })
        add("magazines", JsonArray().apply { store.magazinesOf(a.userid).forEach { add(magazineJson(it)) } })
        add("states", JsonArray().apply { add(userState(a)) })
        addProperty("hasToc", a.favorites.isNotEmpty() || store.boards.values.any { it.ownerId == a.userid })
    }

    private fun userState(a: Account): JsonObject = ok().apply {
        addProperty("userid", a.userid)
        addProperty("revision", a.stateRevision)
        add("state", JsonObject().apply { add("data", a.stateData) })
    }

    private fun profileLink(a: Account, viewer: Account?) = JsonObject().apply {
        addProperty("remoteid", a.profileId); addProperty("type", "user"); addProperty("feedType", "profile")
        addProperty("title", a.realName); addProperty("description", a.description); add("image", image(a.image))
        addProperty("service", "flipboard"); addProperty("userID", a.userid.toString()); addProperty("username", a.username)
        addProperty("_private", a.privateProfile); addProperty("isFollowingAuthor", viewer?.following?.contains(a.userid) == true)
        addProperty("canAddToFlipboard", true)
        addProperty("sectionID", a.profileId); addProperty("sectionTitle", a.realName); addProperty("sectionImageURL", onBase(a.image))
    }

    /** A link to any section the server knows: topic, feed, magazine, profile or board. */
    private fun sectionLink(id: String): JsonObject {
        store.boards[id]?.let { return boardJson(it) }
        store.findSection(id)?.let { s ->
            return JsonObject().apply {
                addProperty("remoteid", s.remoteid); addProperty("type", s.feedType); addProperty("feedType", s.feedType)
                addProperty("title", s.title); addProperty("description", s.description); add("image", image(s.image))
                addProperty("service", "flipboard"); addProperty("canAddToFlipboard", true)
            }
        }
        store.findMagazine(id)?.let { m ->
            return JsonObject().apply {
                val type = if (m.community) "community" else "magazine"
                addProperty("remoteid", m.remoteid); addProperty("type", type); addProperty("feedType", type)
                addProperty("title", m.title); addProperty("description", m.description); addProperty("service", "flipboard")
                addProperty("userID", m.ownerId.toString()); addProperty("_private", m.visibility == "private"); addProperty("canAddToFlipboard", true)
                add("image", image(store.coverItemOf(m)?.image ?: m.items.firstNotNullOfOrNull { store.items[it]?.image }))
            }
        }
        store.findProfile(id)?.let { return profileLink(it, null) }
        return JsonObject().apply { addProperty("remoteid", id); addProperty("feedType", "feed"); addProperty("service", "flipboard") }
    }

    /** A topic or magazine as the topic pickers read it (TopicInfo). */
    private fun topicInfo(id: String): JsonObject {
        val link = sectionLink(id)
        return JsonObject().apply {
            addProperty("remoteid", link.get("remoteid").asString); add("title", link.get("title") ?: JsonNull.INSTANCE)
            add("feedType", link.get("feedType")); addProperty("service", "flipboard"); add("tileImage", link.get("image") ?: JsonNull.INSTANCE)
            store.findMagazine(id)?.let { m ->
                store.accounts[m.ownerId]?.let { addProperty("author", it.realName) }
                addProperty("followers", m.members.size); addProperty("followersFormatted", m.members.size.toString())
            }
        }
    }

    private fun tocSection(id: String): JsonObject {
        val link = sectionLink(id)
        link.addProperty("imageUrl", link.get("image")?.takeIf { it.isJsonObject }?.asJsonObject?.get("mediumURL")?.asString)
        link.addProperty("sectionTitle", link.get("title")?.takeIf { !it.isJsonNull }?.asString)
        link.get("userID")?.let { link.add("userid", it) } // the owner, as TocSection and FeedSection read it
        return link
    }

    private fun sectionInfo(id: String, viewer: Account?): JsonObject {
        val board = store.boards[id]
        if (board != null) return boardJson(board)
        val info = tocSection(id)
        store.findMagazine(id)?.let { m ->
            info.addProperty("magazineTarget", m.target)
            info.addProperty("magazineVisibility", m.visibility)
            info.addProperty("magazineContributorsCanInviteOthers", m.canInvite)
            info.addProperty("isMember", viewer?.userid in m.members)
            if (m.community) info.addProperty("joinTarget", m.target)
            info.addProperty("canShare", m.visibility == "public")
            info.addProperty("magazineBellNotificationsEnabled", viewer?.notifiedMagazines?.contains(m.remoteid) == true)
            store.accounts[m.ownerId]?.let { o -> info.addProperty("authorDisplayName", o.realName); info.addProperty("authorUsername", o.username); info.add("authorImage", image(o.image)) }
        }
        store.findProfile(id)?.let { a ->
            info.addProperty("authorDisplayName", a.realName); info.addProperty("authorUsername", a.username)
            info.addProperty("authorDescription", a.description); info.add("authorImage", image(a.image))
        }
        return info
    }

    private fun boardJson(b: FlapStore.Board) = JsonObject().apply {
        addProperty("remoteid", b.boardId); addProperty("boardId", b.boardId); addProperty("feedType", "board")
        addProperty("title", b.title); addProperty("sectionTitle", b.title); addProperty("description", b.description)
        addProperty("service", "flipboard"); addProperty("version", b.version); addProperty("userid", b.ownerId.toString())
        b.rootTopic?.let { add("rootTopic", sectionLink(it)) }
        add("subsections", JsonArray().apply { b.sections.forEach { add(sectionLink(it)) } })
        add("exclusions", JsonArray().apply { b.exclusions.forEach { add(it) } })
        b.ranking?.let { addProperty("ranking", it) }
    }

    private fun boardsAnswer(list: List<FlapStore.Board>) = ok().apply { add("results", JsonArray().apply { list.forEach { add(boardJson(it)) } }) }

    private fun magazineJson(m: Magazine): JsonObject {
        val owner = store.accounts[m.ownerId]
        val imageUrl = store.coverItemOf(m)?.image ?: m.items.firstNotNullOfOrNull { store.items[it]?.image }
        return JsonObject().apply {
            addProperty("remoteid", m.remoteid); addProperty("remoteId", m.remoteid); addProperty("id", m.target)
            addProperty("title", m.title); addProperty("description", m.description); addProperty("feedType", "magazine")
            addProperty("service", "flipboard"); addProperty("magazineTarget", m.target)
            addProperty("magazineVisibility", m.visibility); addProperty("visibility", m.visibility)
            addProperty("magazineContributorsCanInviteOthers", m.canInvite); addProperty("pinnedItem", m.pinnedItem)
            addProperty("magazineCoverItemId", m.coverItem)
            add("image", image(imageUrl)); addProperty("imageUrl", onBase(imageUrl)); addProperty("dateCreated", m.created / 1000)
            addProperty("category", null as String?); addProperty("isDefault", false); addProperty("authorId", m.ownerId.toString())
            if (owner != null) add("author", JsonObject().apply {
                addProperty("userid", owner.userid.toString()); addProperty("authorDisplayName", owner.realName)
                addProperty("authorUsername", owner.username); add("authorImage", image(owner.image))
            })
        }
    }

    private fun magazineList(list: List<Magazine>) = ok().apply {
        add("magazines", JsonArray().apply { list.forEach { add(magazineJson(it)) } })
    }

    private fun groupList(userid: Long) = ok().apply {
        add("communities", JsonArray().apply { store.magazines.filter { userid in it.members }.forEach { add(magazineJson(it)) } })
    }

    /** [people] of a magazine or group; its owner ([ownerId], when given) is listed as its "owner". */
    private fun contributors(people: List<Account>, viewer: Account?, ownerId: Long? = null) = ok().apply {
        add("contributors", JsonArray().apply { people.forEach { add(person(it, viewer, if (it.userid == ownerId) "owner" else "contributor")) } })
    }

    private fun person(a: Account, viewer: Account?, type: String) = JsonObject().apply {
        addProperty("id", "$type-${a.userid}")
        addProperty("userid", a.userid.toString()); addProperty("authorDisplayName", a.realName); addProperty("authorUsername", a.username)
        addProperty("authorDescription", a.description); add("authorImage", image(a.image)); addProperty("type", type)
        add("sectionLinks", JsonArray().apply { add(profileLink(a, viewer)) })
    }

    private fun feedItem(item: Item, sectionId: String, viewer: Account?) = JsonObject().apply {
        addProperty("type", item.type); addProperty("id", item.id); addProperty("remoteid", item.id); addProperty("sectionID", sectionId)
        item.videoUrl?.let { addProperty("videoUrl", it); addProperty("h264URL", it) }
        addProperty("title", item.title); addProperty("text", item.text); addProperty("plainText", item.text); addProperty("excerptText", item.text.take(140))
        addProperty("sourceURL", item.sourceURL); add("image", image(item.image)); addProperty("dateCreated", item.dateCreated)
        addProperty("service", "flipboard"); addProperty("socialActivityId", item.socialId); addProperty("canReply", true)
        addProperty("canMute", store.isFromKnownSource(item))
        addProperty("liked", viewer != null && viewer.userid in item.likes)
        addProperty("isRead", viewer != null && item.id in viewer.readItems)
        addProperty("canRead", viewer != null); addProperty("canUnread", viewer != null)
        val author = item.authorId?.let { store.accounts[it] }
        val topics = item.sections.mapNotNull { store.findSection(it) }.filter { it.feedType == "topic" }
        add("sectionLinks", JsonArray().apply {
            topics.forEach { add(sectionLink(it.remoteid)) }
            author?.let { add(profileLink(it, viewer)) }
        })
        (author?.let { profileLink(it, viewer) } ?: topics.lastOrNull()?.let { sectionLink(it.remoteid) })?.let { add("moreStoriesUserSectionLink", it) }
        addProperty("pinned", store.magazines.any { it.pinnedItem == item.id || it.pinnedItem == item.socialId })
        item.authorId?.let { store.accounts[it] }?.let { a ->
            addProperty("authorDisplayName", a.realName); addProperty("authorUsername", a.username); add("authorImage", image(a.image))
            add("authorSectionLink", profileLink(a, viewer))
        }
        add("commentary", activityJson(item, viewer, false))
    }

    private fun commentJson(c: FlapStore.Comment, item: Item, viewer: Account?): JsonObject {
        val author = store.accounts[c.userid]
        return JsonObject().apply {
            addProperty("id", c.id); addProperty("type", "comment"); addProperty("text", c.text); addProperty("dateCreated", c.dateCreated)
            addProperty("parent", c.parent)
            addProperty("hidden", viewer != null && c.userid in viewer.blocked)
            addProperty("canDelete", viewer != null && c.userid == viewer.userid)
            if (author != null && !c.anonymous) {
                addProperty("userid", author.userid.toString()); addProperty("authorDisplayName", author.realName)
                addProperty("authorUsername", author.username); add("authorImage", image(author.image))
                add("sectionLinks", JsonArray().apply { add(profileLink(author, viewer)) })
            }
            add("referredByItems", JsonArray().apply { item.comments.filter { it.parent == c.id }.forEach { add(commentJson(it, item, viewer)) } })
        }
    }

    private fun activityJson(item: Item, viewer: Account?, withComments: Boolean, offset: Int = 0, limit: Int = Int.MAX_VALUE) = JsonObject().apply {
        val visible = item.comments.filter { it.parent == null }
        addProperty("id", item.socialId); addProperty("ttl", 60)
        addProperty("commentCount", item.comments.size); addProperty("likeCount", item.likes.size)
        addProperty("shareCount", store.magazines.count { item.id in it.items })
        if (withComments) {
            val page = visible.drop(offset).take(limit)
            add("commentary", JsonArray().apply {
                page.forEach { add(commentJson(it, item, viewer)) }
                if (offset == 0) item.likes.mapNotNull { store.accounts[it] }.forEach { add(person(it, viewer, "like")) }
            })
            if (offset + limit < visible.size) addProperty("commentsPageKey", (offset + limit).toString())
        }
    }

    private fun commentary(oids: List<String>, viewer: Account?, withComments: Boolean) = ok().apply {
        add("items", JsonArray().apply { oids.mapNotNull { store.findItem(it) }.forEach { add(activityJson(it, viewer, withComments)) } })
    }

    private fun comments(r: FlapRequest, viewer: Account?): JsonObject {
        val commentId = r.param("commentid")
        if (commentId != null) {
            val item = store.items.values.firstOrNull { i -> i.comments.any { it.id == commentId } } ?: return fail(1404, "no such comment")
            val comment = item.comments.first { it.id == commentId }
            return ok().apply { add("items", JsonArray().apply { add(activityJson(item, viewer, false).apply { add("commentary", JsonArray().apply { add(commentJson(comment, item, viewer)) }) }) }) }
        }
        val offset = r.param("pageKey")?.toIntOrNull() ?: 0
        val limit = r.int("limit", 50).coerceAtLeast(1)
        return ok().apply { add("items", JsonArray().apply { r.list("oid").mapNotNull { store.findItem(it) }.forEach { add(activityJson(it, viewer, true, offset, limit)) } }) }
    }

    private fun favorites(a: Account) = ok().apply {
        add("results", JsonArray().apply { a.favorites.forEach { add(tocSection(it)) } })
        add("optOut", JsonObject().apply { add("feedSections", JsonArray().apply { a.optOut.forEach { add(tocSection(it)) } }) })
        addProperty("version", a.favoritesVersion)
    }

    private fun upload(r: FlapRequest): JsonObject {
        if (store.accounts[r.uid] == null) return fail(1102, "unknown user")
        if (r.body.isEmpty()) return fail(1400, "no image")
        val url = r.param("reserved") ?: "$baseUrl/v1/social/image/${store.nextId("img")}.jpg"
        store.uploads[url] = r.body
        if (r.param("type") == "Avatar") store.accounts[r.uid]!!.image = url
        return ok().apply { addProperty("result", url) }
    }

    private fun shorten(url: String): String {
        val code = store.shortLinks.entries.firstOrNull { it.value == url }?.key ?: store.nextId("s").also { store.shortLinks[it] = url }
        return "$baseUrl/s/$code"
    }

    // ---- accounts -----------------------------------------------------------------------------

    private fun newAccount(email: String, password: String?, realName: String, image: String?): Account {
        val account = Account(store.nextUserId(), freeUsername(realName), email, password, realName)
        account.image = image
        account.stateData = store.newUserState()
        store.accounts[account.userid] = account
        return account
    }

    private fun freeUsername(realName: String): String {
        val base = realName.lowercase().filter { it.isLetterOrDigit() }.take(15).ifEmpty { "reader" }
        var name = base
        var n = 1
        while (store.findAccount(name) != null) name = base + n++
        return name
    }

    private fun validEmail(email: String) = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)

    private fun validUsername(name: String) = Regex("^[A-Za-z0-9_]{3,30}$").matches(name)

    companion object {
        /**
         * Starts a server on 127.0.0.1 at [port] (0 picks a free one), seeded from [seedFile]
         * (default: stubs/server/seed.json found from the working directory up).
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, seedFile: File? = null): FlapServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = FlapServer(http, FlapStore.load(seedFile))
            http.createContext("/") { server.handle(it) }
            http.executor = Executors.newFixedThreadPool(4)
            http.start()
            return server
        }

        /** Command line: `FlapServer [port] [seed file]`; prints the base URL and runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.let(::File))
            println("Magazine Reader API stand-in listening at ${server.baseUrl}")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
        }
    }
}
