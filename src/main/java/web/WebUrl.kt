package web

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Reading web addresses.
 */
object WebUrl {
    /** The parsed http or https address [url]; null when it is missing or not such an address. */
    @JvmStatic
    fun parse(url: String?): HttpUrl? = url?.toHttpUrlOrNull()
}
