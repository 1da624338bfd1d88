package app.flap

import app.network.NetworkResult
import com.flipboard.networking.flap.data.CommentPostResult
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.FlapResult
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The Flap API calls of the comment screens, as suspending calls whose outcome is a
 * [NetworkResult], together with the magazine and search calls of [networking.FlapService], so one
 * client serves them all. The paths are those of [flipboard.service.FlipboardApi]; the "{uid}" segment is
 * filled with the user id by the client's interceptor (see FlipboardApiService.flapService).
 */
interface FlapService : networking.FlapService {
    /** The social activity (comments included) of the objects [oids]. */
    @GET("v1/social/commentary/{uid}")
    suspend fun getCommentary(@Query("oid") oids: List<String>, @Query("global") global: Boolean): NetworkResult<CommentaryResult>

    /** One page ([limit] comments, the page after [pageKey]) of the comments on [oids]. */
    @GET("v1/social/comments/{uid}")
    suspend fun getComments(
        @Query("oid") oids: List<String>,
        @Query("limit") limit: Int,
        @Query("pageKey") pageKey: String?,
    ): NetworkResult<CommentaryResult>

    /** The comment [commentId] (in the commentary of its object). */
    @GET("v1/social/comments/{uid}")
    suspend fun getCommentById(@Query("commentid") commentId: String): NetworkResult<CommentaryResult>

    /**
     * Posts [text] as a comment on [oid], replying to [parent] when given; [links] are the
     * mentions in it, each as JSON. An [anonymous] comment doesn't show its author.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    suspend fun postComment(
        @Field("oid") oid: String,
        @Field("text") text: String,
        @Field("link") links: List<String>,
        @Field("parent") parent: String?,
        @Field("anonymous") anonymous: Boolean,
    ): NetworkResult<CommentPostResult>

    /** Blocks the users [userIds] of [service]. */
    @GET("v1/social/block/{uid}")
    suspend fun blockUsers(@Query("serviceUserid") userIds: List<String>, @Query("service") service: String): NetworkResult<FlapResult>

    /** Removes the comment [commentId] from [oid]. */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    suspend fun deleteComment(@Field("oid") oid: String, @Field("target") commentId: String): NetworkResult<FlapResult>

    /** Reports the comment [commentId] by [userId] on [oid] in [section] as [type]. */
    @GET("v1/social/flagItem/{uid}")
    suspend fun flagItem(
        @Query("oid") oid: String,
        @Query("section") section: String?,
        @Query("url") url: String?,
        @Query("type") type: String,
        @Query("commentid") commentId: String,
        @Query("fuid") userId: String,
    ): NetworkResult<FlapResult>

    /** The counts of likes, comments and shares of [oids]. */
    @GET("v1/social/activity/{uid}")
    suspend fun getCommentActivity(@Query("oid") oids: List<String>): NetworkResult<CommentaryResult>
}
