package flipboard.jira

import flipboard.service.FlapBaseUrlOverride
import flipboard.service.GlobalPrefs
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Client of the issue tracker. The tracker's address is the "pref_key_jira_base_url_override"
 * setting when one is stored, else the app's server address (which can point at a local server).
 * The API is rebuilt when the address changes.
 */
class JiraClient(private val httpClient: OkHttpClient) {
    private var cachedBaseUrl: String? = null
    private var cachedApi: JiraApi? = null

    val baseUrl: String
        get() = GlobalPrefs.getGlobalSharedPrefs().getString(PREF_BASE_URL_OVERRIDE, null)
            ?.takeIf { it.isNotBlank() } ?: FlapBaseUrlOverride.baseUrl

    @Synchronized
    fun api(): JiraApi {
        val url = baseUrl.let { if (it.endsWith("/")) it else "$it/" }
        val current = cachedApi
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

    /** The address of issue [issueKey] in the tracker's web interface. */
    fun browseUrl(issueKey: String?): String = baseUrl.trimEnd('/') + "/browse/" + issueKey

    companion object {
        const val PREF_BASE_URL_OVERRIDE = "pref_key_jira_base_url_override"
    }
}
