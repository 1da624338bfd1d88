/*
 * Declares the Retrofit calls of the issue reporter: search users, create an issue, read an
 * issue's attachments and upload diagnostic files. Each upload part name embeds a closing quote
 * and a filename, so Retrofit's form-data header becomes name="file" with that filename, and every
 * part goes out as a file field called file. Paths are relative, so they resolve against the base
 * address that JiraClient supplies.
 */
package flipboard.jira

import flipboard.jira.model.Issue
import flipboard.jira.model.IssueDetails
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.User
import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The issue tracker's REST endpoints used by the in-app issue reporter.
 */
interface JiraApi {
    /**
     * The query text goes out as a URL parameter, and the Observable emits the matching users once
     * as one list.
     */
    @GET("rest/api/3/user/search")
    fun searchUsers(@Query("query") query: String): Observable<List<User>>

    /**
     * The key in the answer is the value that the issueKey path of getIssue and uploadAttachments
     * expects.
     */
    @POST("rest/api/3/issue")
    fun createIssue(@Body issue: Issue): Observable<IssueResponse>

    /** Issue [issueKey] with the fields named in [fields] (such as "attachment"). */
    @GET("rest/api/3/issue/{issueKey}")
    fun getIssue(@Path("issueKey") issueKey: String, @Query("fields") fields: String): Observable<IssueDetails>

    /**
     * Attaches the diagnostic files to issue [issueKey]. A null part is left out of the upload.
     */
    @Multipart
    @Headers("X-Atlassian-Token: no-check")
    @POST("rest/api/3/issue/{issueKey}/attachments")
    fun uploadAttachments(
        @Path("issueKey") issueKey: String,
        @Part("file\"; filename=\"debug_info.json") debugInfo: RequestBody?,
        @Part("file\"; filename=\"section.json") section: RequestBody?,
        @Part("file\"; filename=\"items_on_page.json") itemsOnPage: RequestBody?,
        @Part("file\"; filename=\"user_state.json") userState: RequestBody?,
        @Part("file\"; filename=\"global_prefs.json") globalPrefs: RequestBody?,
        @Part("file\"; filename=\"user_prefs.json") userPrefs: RequestBody?,
        @Part("file\"; filename=\"favorites.json") favorites: RequestBody?,
        @Part("file\"; filename=\"request_history.json") requestHistory: RequestBody?,
        @Part("file\"; filename=\"ad_request_history.json") adRequestHistory: RequestBody?,
        @Part("file\"; filename=\"screenshot.png") screenshot: RequestBody?,
        @Part("file\"; filename=\"log.txt") log: RequestBody?,
        @Part("file\"; filename=\"network.json") network: RequestBody?,
        @Part("file\"; filename=\"languages.json") languages: RequestBody?,
        @Part("file\"; filename=\"session_log.json") sessionLog: RequestBody?
    ): Completable
}
