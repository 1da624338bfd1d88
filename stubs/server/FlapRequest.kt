/*
 * Wraps one HttpExchange and reads it once, at construction. The path is split on slashes, empty
 * parts are dropped, and each part is decoded with plus signs kept literal. The body is inflated
 * when it starts with the gzip magic bytes or is labelled deflate. Query values, then urlencoded
 * form values, are merged into one name-to-list map that the typed accessors read.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URLDecoder
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

/**
 * One request to [FlapServer]: its path segments, its query and form values (each name may repeat),
 * its headers and its body, already unpacked from gzip or deflate when the client packed it.
 */
class FlapRequest(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val segments: List<String> = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
    val body: ByteArray = unpack(exchange.requestBody.readBytes(), exchange.requestHeaders.getFirst("Content-Encoding"))
    private val params: Map<String, List<String>>

    init {
        val all = LinkedHashMap<String, MutableList<String>>()
        parseForm(exchange.requestURI.rawQuery, all)
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        if (type.startsWith("application/x-www-form-urlencoded") && body.isNotEmpty()) {
            parseForm(String(body, Charsets.UTF_8), all)
        }
        params = all
    }

    /** The user id the client sends: the {uid} path segment when there is one, else the userid value. */
    val uid: Long
        get() = (segments.getOrNull(3) ?: param("userid"))?.toLongOrNull() ?: 0L

    fun param(name: String): String? = params[name]?.firstOrNull()

    fun params(name: String): List<String> = params[name] ?: emptyList()

    /** Values sent under one name repeatedly or as one comma-separated value. */
    fun list(name: String): List<String> = params(name).flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }

    fun flag(name: String): Boolean = param(name).let { it == "true" || it == "1" }

    fun int(name: String, default: Int = 0): Int = param(name)?.toIntOrNull() ?: default

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    companion object {
        fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

        private fun parseForm(raw: String?, into: MutableMap<String, MutableList<String>>) {
            if (raw.isNullOrEmpty()) return
            for (pair in raw.split('&')) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                val name = URLDecoder.decode(if (eq < 0) pair else pair.substring(0, eq), "UTF-8")
                val value = if (eq < 0) "" else URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
                into.getOrPut(name) { ArrayList() }.add(value)
            }
        }

        /**
         * Unpacks a body sent gzip- or deflate-encoded. Clients label gzip data "deflate" too, so the
         * gzip magic number decides first; deflate is tried with and without the zlib wrapper.
         */
        fun unpack(raw: ByteArray, encoding: String?): ByteArray {
            if (raw.size >= 2 && raw[0] == 0x1f.toByte() && raw[1] == 0x8b.toByte()) {
                return GZIPInputStream(ByteArrayInputStream(raw)).use(InputStream::readBytes)
            }
            if (encoding == null || !encoding.contains("deflate", ignoreCase = true)) return raw
            return try {
                InflaterInputStream(ByteArrayInputStream(raw)).use(InputStream::readBytes)
            } catch (e: java.util.zip.ZipException) {
                InflaterInputStream(ByteArrayInputStream(raw), Inflater(true)).use(InputStream::readBytes)
            }
        }
    }
}
