/*
 * Stores each section of the signed-in user as three JSON files (meta, items and sidebar) in a
 * folder named from the user's uid and the URL-encoded remote id. Loads read a file and parse it
 * with the shared Gson, turning a missing, unreadable or malformed file into null or an empty list
 * rather than an error. Writes go through one synchronized write that fills a temporary file and
 * renames it over the target. saveItems also rewrites the metadata and may then post itemsSaved;
 * the async loaders only move the same reads onto the io scheduler.
 */
package flipboard.io

import app.events.MessageBus
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import ui.CoreActionConfig
import util.Logger
import java.io.File
import java.io.IOException
import java.net.URLEncoder

/**
 * Keeps what the device stores of each section of the signed-in user: its metadata, its last
 * fetched items and its sidebar groups, as JSON files under files/sections/<uid>/<remote id>/.
 */
object SectionManager {
    private const val META_FILE = "meta.json"
    private const val ITEMS_FILE = "items.json"
    private const val SIDEBAR_FILE = "sidebar.json"

    private val log: Logger = Logger.getOrCreate("sections")

    /**
     * A TypeToken keeps the element type that erasure would lose, so Gson builds FeedItem objects
     * rather than maps.
     */
    private val itemListType = object : TypeToken<List<FeedItem>>() {}.type
    private val sidebarListType = object : TypeToken<List<SidebarGroup>>() {}.type

    /** Posted with the section whenever its items were saved with notification asked for. */
    val itemsSaved: MessageBus<Section> = MessageBus()

    /** The folder of [section]'s files, for the current user. */
    private fun sectionDir(section: Section): File {
        val manager = FlipboardManager.instance
        // Encoding turns characters such as '/' or ':' in a remote id into escapes, so each id
        // stays one folder name; "a/b" becomes "a%2Fb".
        val name = URLEncoder.encode(section.remoteId, "UTF-8")
        // The uid is part of the path, so each signed-in user reads and writes only their own
        // folder.
        return File(File(File(manager.appContext.filesDir, "sections"), manager.user.uid), name)
    }

    private fun read(section: Section, fileName: String): String? {
        val file = File(sectionDir(section), fileName)
        return try {
            // A missing file is the normal "nothing saved" case and gives null without a warning.
            if (file.exists()) file.readText(Charsets.UTF_8) else null
        } catch (e: IOException) {
            log.warn("could not read %s of %s: %s", fileName, section.remoteId, e)
            null
        }
    }

    /** Writes [json] to a temporary file first, so a reader never sees a half-written file. */
    @Synchronized
    private fun write(section: Section, fileName: String, json: String) {
        val dir = sectionDir(section)
        try {
            dir.mkdirs()
            val tmp = File(dir, "$fileName.tmp")
            tmp.writeText(json, Charsets.UTF_8)
            // When the rename fails, the JSON is written straight to the target and the temporary
            // file is removed.
            if (!tmp.renameTo(File(dir, fileName))) {
                File(dir, fileName).writeText(json, Charsets.UTF_8)
                tmp.delete()
            }
        } catch (e: IOException) {
            // Write errors are only logged, so callers carry on as if the save succeeded.
            log.warn("could not write %s of %s: %s", fileName, section.remoteId, e)
        }
    }

    private fun <T> parse(json: String?, type: java.lang.reflect.Type): T? {
        if (json == null) return null
        return try {
            // Malformed JSON gives null, which loaders treat the same as a missing file.
            CoreActionConfig.gson.fromJson<T>(json, type)
        } catch (e: JsonParseException) {
            null
        }
    }

    /** The stored metadata of [section]; null when none was saved (or it can't be read). */
    @JvmStatic
    fun loadMeta(section: Section): Section.Meta? =
        parse<Section.Meta>(read(section, META_FILE), Section.Meta::class.java)

    /** Stores [section]'s metadata. */
    @JvmStatic
    fun saveMeta(section: Section) {
        write(section, META_FILE, CoreActionConfig.toJson(section.meta))
    }

    /** The stored items of [section]; an empty list when none were saved. */
    @JvmStatic
    fun loadItems(section: Section): List<FeedItem> =
        parse<List<FeedItem>>(read(section, ITEMS_FILE), itemListType)?.filterNotNull() ?: emptyList()

    /** [loadItems] on an I/O thread. */
    @JvmStatic
    fun loadItemsAsync(section: Section): Observable<List<FeedItem>> =
        Observable.fromCallable { loadItems(section) }.subscribeOn(Schedulers.io())

    /**
     * Stores [section]'s current items (and its metadata with them). With [notify], listeners of
     * [itemsSaved] are told once the items are written.
     */
    @JvmStatic
    fun saveItems(section: Section, notify: Boolean) {
        // Serializing a copy captures the items as they are at this moment.
        val items = ArrayList(section.items)
        write(section, ITEMS_FILE, CoreActionConfig.toJson(items))
        // Metadata is rewritten with every items save, so the two files are stored together.
        saveMeta(section)
        if (notify) {
            // Posting comes after both writes, even when a write failed and was only logged.
            itemsSaved.post(section)
        }
    }

    /** Deletes the stored items and sidebar groups of [section]; its metadata stays. */
    @JvmStatic
    fun deleteItems(section: Section) {
        val dir = sectionDir(section)
        // delete returns false for a missing file, which is ignored, so clearing twice is
        // harmless; meta.json is left in place.
        File(dir, ITEMS_FILE).delete()
        File(dir, SIDEBAR_FILE).delete()
    }

    /** Stores [section]'s sidebar groups. */
    @JvmStatic
    fun saveSidebarGroups(section: Section) {
        // A null list is stored as an empty JSON array, which loads back as an empty list.
        val groups = ArrayList(section.sidebarGroups ?: emptyList())
        write(section, SIDEBAR_FILE, CoreActionConfig.toJson(groups))
    }

    /** The stored sidebar groups of [section], read on an I/O thread; empty when none. */
    @JvmStatic
    fun loadSidebarGroups(section: Section): Observable<List<SidebarGroup>> =
        Observable.fromCallable {
            // Same parsing as loadItems, so a missing or broken sidebar file yields an empty list.
            parse<List<SidebarGroup>>(read(section, SIDEBAR_FILE), sidebarListType)?.filterNotNull() ?: emptyList()
        }.subscribeOn(Schedulers.io())
}
