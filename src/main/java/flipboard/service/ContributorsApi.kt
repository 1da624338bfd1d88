/*
 * Retrofit declarations for two paged lists of a community group, members and experts. Both take
 * the same group target, limit and page key query parameters and answer with the same response
 * type as an Observable.
 */
package flipboard.service

import flipboard.model.flapresponse.GroupContributorsResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The people of a community group, a page at a time. [pageKey] is null for the first page, then
 * the key the previous page answered with.
 */
interface ContributorsApi {

    @GET("v1/community/members/{uid}")
    fun members(
        @Query("target") groupTarget: String,
        @Query("limit") limit: Int,
        @Query("pageKey") pageKey: String?
    ): Observable<GroupContributorsResponse>

    @GET("v1/community/experts/{uid}")
    fun experts(
        @Query("target") groupTarget: String,
        @Query("limit") limit: Int,
        @Query("pageKey") pageKey: String?
    ): Observable<GroupContributorsResponse>
}
