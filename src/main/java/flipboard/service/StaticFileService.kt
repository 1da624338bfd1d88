package flipboard.service

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The server's static files (contentGuide.json...), fetched conditionally with the validators of
 * the copy already held.
 */
class StaticFileService(private val api: FlipboardApi) {
    /**
     * Fetches [fileName] for [lang] and [locale]. With an [etag] or [lastModified] from an earlier
     * fetch the server may answer 304 with no body; [extraParams] go out as query parameters.
     */
    fun getStaticFile(
        fileName: String,
        etag: String?,
        lastModified: String?,
        lang: String?,
        locale: String?,
        extraParams: Map<String, Any>
    ): Observable<Response<ResponseBody>> =
        api.fetchStaticFileWithHeaders(fileName, etag, lastModified, lang, locale, extraParams)
}
