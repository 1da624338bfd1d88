/*
 * Adapts the shared UsageManager to this app by supplying the product type, user id, version and
 * upload URL. It turns events into JSON for upload and caching, and rebuilds events from cached
 * lines. serialize builds each object through toJson, and readValues parses the
 * one-object-per-line form back, keeping only the properties whose keys name a CommonEventData
 * entry. Failures passed to logToServer are only written to the local log under the tag "usage".
 */
package flipboard.service

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import okhttp3.OkHttpClient
import ui.CoreActionConfig
import java.io.InputStream
import java.io.OutputStream

/**
 * The app's [UsageManager]: events are written as JSON objects and uploaded to the usage
 * endpoint of the Flap server ([FlapBaseUrlOverride.baseUrl]/v1/usage).
 */
class FlipboardUsageManager(
    context: Context,
    httpClient: OkHttpClient,
    override val version: String,
    private val userIdProvider: () -> String,
) : UsageManager(context, httpClient, logToServer = { e, message -> android.util.Log.w("usage", message, e) }) {

    override val productType: UsageEvent.ProductType
        get() = UsageEvent.ProductType.flipboard

    // A user id that isn't a number, or is empty, becomes 0; e.g. "12ab" gives 0L.
    override val userId: Long
        get() = userIdProvider().toLongOrNull() ?: 0L

    // Trailing slashes are trimmed, so a base ending in "/" and one without it both give the same
    // ".../v1/usage" address.
    override val usageUrl: String
        get() = FlapBaseUrlOverride.baseUrl.trimEnd('/') + "/v1/usage"

    // Each object carries the event's own fields plus the manager's product type, version, user id
    // and UTC offset, all read when serialization happens; a null category or action is written as
    // JSON null.
    private fun toJson(event: UsageEvent): JsonObject = JsonObject().apply {
        addProperty("event_category", event.event_category?.name)
        addProperty("event_action", event.event_action?.name)
        addProperty("time", event.time)
        addProperty("prod_type", productType.name)
        addProperty("ver", version)
        addProperty("userid", userId)
        addProperty("utc_offset", utcOffsetMinutes)
        // event_data is converted to a tree through CoreActionConfig.gson, so it nests as a JSON
        // value rather than as a string.
        add("properties", CoreActionConfig.gson.toJsonTree(event.event_data))
    }

    /** A list of events becomes a JSON array, a single event a JSON object. */
    override fun serialize(usageEvent: Any): String = when (usageEvent) {
        is UsageEvent -> toJson(usageEvent).toString()
        is List<*> -> usageEvent.filterIsInstance<UsageEvent>().joinToString(",", "[", "]") { toJson(it).toString() }
        else -> CoreActionConfig.toJson(usageEvent)
    }

    // Writes the same text the String form of serialize produces, encoded as UTF-8.
    override fun serialize(usageEvent: Any, os: OutputStream) {
        os.write(serialize(usageEvent).toByteArray(Charsets.UTF_8))
    }

    // Nothing is done after a send succeeds.
    override fun onUsageEventsSent(usageEvents: List<UsageEvent>) {
    }

    /**
     * Reads back events cached one JSON object per line. Lines that don't parse, or name an
     * unknown action or category, are skipped.
     */
    override fun readValues(inputStream: InputStream): List<UsageEvent> {
        // readLines loads the whole stream first. Each non-blank line is then parsed on its own,
        // so one bad line drops only that event.
        return inputStream.bufferedReader(Charsets.UTF_8).readLines().mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null
            try {
                val json = JsonParser.parseString(line).asJsonObject
                // valueOf throws IllegalArgumentException for an unknown name. A missing field
                // makes get return null, and asString then throws NullPointerException. Both are
                // caught below and drop the line.
                val action = UsageEvent.EventAction.valueOf(json.get("event_action").asString)
                val category = UsageEvent.EventCategory.valueOf(json.get("event_category").asString)
                UsageEvent.create(action, category).apply {
                    // time is optional; when it is absent or null, the event keeps whatever create
                    // gave it.
                    json.get("time")?.takeIf { !it.isJsonNull }?.let { time = it.asLong }
                    json.getAsJsonObject("properties")?.entrySet()?.forEach { (key, value) ->
                        val dataKey = UsageEvent.CommonEventData.values().firstOrNull { it.name == key }
                        // Properties whose key names no CommonEventData entry, or whose value is
                        // null, are dropped. Numbers, booleans and strings keep their type, while
                        // objects and arrays are stored as their JSON text.
                        if (dataKey != null && !value.isJsonNull) {
                            set(dataKey, if (value.isJsonPrimitive) value.asJsonPrimitive.let { p -> if (p.isNumber) p.asNumber else if (p.isBoolean) p.asBoolean else p.asString } else value.toString())
                        }
                    }
                }
            } catch (e: JsonSyntaxException) {
                // Covers malformed JSON, a line that isn't an object (asJsonObject throws
                // IllegalStateException), an unknown enum name and a missing field.
                null
            } catch (e: IllegalStateException) {
                null
            } catch (e: IllegalArgumentException) {
                null
            } catch (e: NullPointerException) {
                null
            }
        }
    }
}
