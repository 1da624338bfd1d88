/*
 * Builds the tracker's Retrofit API over the given OkHttp client and caches it per base address.
 * Every api() call re-reads the address from the global preferences, normalizes it, and reuses the
 * cached instance only while that address is unchanged. getIssue and getSelectedSection block the
 * calling thread; the latter fetches an attachment's absolute address with a plain OkHttp call and
 * parses it with the app's Gson. browseUrl builds the web link from the same address.
 */
package flipboard.jira

import flipboard.service.FlapBaseUrlOverride
import flipboard.service.GlobalPrefs
import flipboard.jira.model.IssueDetails
import flipboard.jira.model.SelectedSection
import json.JsonUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Client of the issue tracker. The tracker's address is the "pref_key_jira_base_url_override"
 * setting when one is stored, else the app's server address (which can point at a local server).
 * The API is rebuilt when the address changes.
 */
class JiraClient(private val httpClient: OkHttpClient) {
    /**
     * The normalized address the cached API was built for; both fields change together under the
     * lock in api().
     */
    private var cachedBaseUrl: String? = null
    private var cachedApi: JiraApi? = null

    /**
     * A blank stored override counts as none, so the server address is used instead.
     */
    val baseUrl: String
        get() = GlobalPrefs.getGlobalSharedPrefs().getString(PREF_BASE_URL_OVERRIDE, null)
            ?.takeIf { it.isNotBlank() } ?: FlapBaseUrlOverride.baseUrl

    /**
     * Synchronized so concurrent callers never build two APIs or see the URL and API fields out of
     * step.
     */
    @Synchronized
    fun api(): JiraApi {
        // Retrofit rejects a base address without a trailing slash, so "host/jira" becomes
        // "host/jira/".
        val url = baseUrl.let { if (it.endsWith("/")) it else "$it/" }
        val current = cachedApi
        // Settings changes take effect on the next call, because the address is compared every
        // time.
        if (current != null && url == cachedBaseUrl) return current
        val api = Retrofit.Builder()
            .baseUrl(url)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(JiraApi::class.java)
        cachedBaseUrl = url
        cachedApi = api
        return api
    }

    /**
     * Issue [issueKey] ("1234" or "AND-1234") with its attachments, fetched on the calling thread
     * (not the main one).
     */
    fun getIssue(issueKey: String): IssueDetails = api().getIssue(issueKey, "attachment").blockingFirst()

    /**
     * The section saved in the issue attachment at [url] (the "selectedSection.json" an issue
     * report carries), fetched on the calling thread (not the main one).
     */
    fun getSelectedSection(url: String): SelectedSection {
        // The attachment address is absolute, so it bypasses the Retrofit API and its base
        // address.
        val request = Request.Builder().url(url).get().build()
        // use closes the response on every path, including the thrown errors.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Any non-2xx status becomes an IOException carrying the code.
                throw IOException("Fetching the section attachment failed: HTTP ${response.code}")
            }
            val body = response.body?.string() ?: throw IOException("The section attachment is empty")
            // Gson returns null for an empty body, which is turned into the same IOException as a
            // missing body.
            return JsonUtil.getGson().fromJson(body, SelectedSection::class.java)
                ?: throw IOException("The section attachment is empty")
        }
    }

    /** The address of issue [issueKey] in the tracker's web interface. */
    fun browseUrl(issueKey: String?): String = baseUrl.trimEnd('/') + "/browse/" + issueKey

    companion object {
        /**
         * The same preference key that baseUrl reads its override from.
         */
        const val PREF_BASE_URL_OVERRIDE = "pref_key_jira_base_url_override"
    }
}
