package networking

import app.network.NetworkResult
import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.FlapListResponse
import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.data.SearchResult
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Coroutine endpoints of the Flipboard API server. As in FlipboardApi, the {uid} path segment is
 * filled in by the client's request interceptor.
 */
interface FlapService {
    /**
     * Searches sections of the given categories (for example "profile"), with the result as one
     * parsed stream.
     */
    @GET("v1/social/sectionSearch/{uid}?nostream=true")
    suspend fun search(
        @Query("q") query: String,
        @Query("categories") categories: String,
    ): Response<SearchResult>

    /** The magazines whose new items the user gets notified of. */
    @GET("v1/social/magazineNotifications/{uid}")
    suspend fun getSubscribedMagazines(): NetworkResult<FlapListResponse<Magazine>>

    /** Turns notifications on for the magazines [sectionIds] (comma-separated remote ids). */
    @GET("v1/social/enableMagazineNotifications/{uid}")
    suspend fun enableNotifications(@Query("sectionIds") sectionIds: String): NetworkResult<FlapResult>

    /** Turns notifications off for the magazines [sectionIds] (comma-separated remote ids). */
    @GET("v1/social/disableMagazineNotifications/{uid}")
    suspend fun disableNotifications(@Query("sectionIds") sectionIds: String): NetworkResult<FlapResult>
}
