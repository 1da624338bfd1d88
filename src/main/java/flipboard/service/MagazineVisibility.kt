/*
 * The SerializedName annotations make Gson write and read each constant as its key string, while
 * fromKey does the same lookup by hand for raw strings and returns null for a null or unknown key.
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

/** Who can see a magazine; [key] is the value the server takes and sends for it. */
enum class MagazineVisibility(val key: String) {
    @SerializedName("public")
    publicMagazine("public"),

    @SerializedName("private")
    privateMagazine("private");

    companion object {
        /** The visibility whose key is [key]; null when none matches. */
        @JvmStatic
        fun fromKey(key: String?): MagazineVisibility? = values().firstOrNull { it.key == key }
    }
}
