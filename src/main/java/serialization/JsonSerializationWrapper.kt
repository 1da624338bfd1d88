/*
 * Static front over JsonUtil: writing delegates straight to it, and reading uses JsonUtil's shared
 * Gson with the runtime Type the descriptor carries.
 */
package serialization

import json.JsonUtil
import json.TypeDescriptor

/** Writes values to JSON and reads them back, with the app's Gson setup. */
object JsonSerializationWrapper {
    @JvmStatic
    fun toJson(value: Any?): String = JsonUtil.toJson(value)

    /**
     * Reads [json] as the type [descriptor] captures; with a plain descriptor (no captured type
     * argument) the value comes back in Gson's natural shapes (lists, strings, maps).
     */
    @JvmStatic
    fun <T> fromJson(json: String, descriptor: TypeDescriptor<T>): T {
        // Gson returns Any for a Type, so the cast to T is unchecked and a mismatch only shows
        // where the value is used.
        @Suppress("UNCHECKED_CAST")
        return JsonUtil.getGson().fromJson<Any>(json, descriptor.type) as T
    }
}
