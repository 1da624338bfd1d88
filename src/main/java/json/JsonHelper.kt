/*
 * Keeps its own default Gson for reading JSON arrays into mutable lists and writing values back.
 */
package json

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Reads and writes small JSON values kept in preferences (lists of strings...). */
object JsonHelper {
    private val gson = Gson()

    /** The list [json] holds, its elements read as the type [descriptor] stands for. */
    @JvmStatic
    fun <T> listFromJson(json: String, descriptor: TypeDescriptor<T>): MutableList<T> {
        // Builds the List type at runtime from the descriptor's element type, so Gson knows what
        // to build each element as.
        val listType = TypeToken.getParameterized(List::class.java, descriptor.type).type
        val list: List<T>? = gson.fromJson(json, listType)
        // Empty input or the text "null" gives a null list, which becomes an empty ArrayList;
        // malformed text throws from Gson.
        return list?.toMutableList() ?: ArrayList()
    }

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)
}
