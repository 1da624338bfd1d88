/*
 * Declares the app's HTTP endpoints as a Retrofit interface: each abstract method becomes one
 * request, built from the method's annotations (verb, relative path, fixed query text, headers)
 * and from its parameters as query values, form fields, multipart parts or a raw body. Most
 * results come back as RxJava 2 Observables of parsed response models, a few as raw ResponseBody
 * or as Response wrappers that expose status and headers, one as a Retrofit Call and one as an
 * RxJava 3 Observable. The methods share no state, and many are thin variants that reach the same
 * endpoint (updateBoard, flagItem, editMagazine, updateFeed) with different parameter sets. The
 * two default methods forward to the notification registration endpoints.
 */
package flipboard.service;

import flipboard.galleNex.GalleNexResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Response;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import io.reactivex.Observable;

import retrofit2.Call;

/**
 * Definition of the Flipboard API endpoints.
 *
 */
public interface FlipboardApi {

    /**
     * The fixed states and refreshFlipboard values in the path template come first in the query
     * string, and revisions is appended after them.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> getUserInfo(@Query("revisions") int revisions);

    /**
     * Retrofit leaves out a null query value, so calling this with null boardIds sends exactly the
     * request getAllBoards sends.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoards(@Query("boardIds") String boardIds);

    /**
     * The same endpoint as getBoards with no boardIds filter.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /**
     * Info (title, version, sections) of one board, by id.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardInfo(@Query("boardIds") String boardId);

    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

    /**
     * forgetCurrentAccount is a boxed Boolean, so null leaves the field out of the form body
     * entirely, while true or false send the text "true" or "false".
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("username") String username, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * Logs in with an email address and password, as the change-email screen does to confirm the
     * new address. The server looks the account up by username or email, so the email goes in the
     * username field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> loginWithEmail(@Field("username") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connectAccount(@Field("email") String email, @Field("realName") String realName, @Field("password") String password,
                                        @Field("image") String image, @Field("from") String from, @Header("SL-Token") String slToken);

    /**
     * generateUsername is a primitive, so it is always sent, while the String fields are dropped
     * from the form when null.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateProfile(@Field("realName") String realName, @Field("image") String image, @Field("description") String description,
                                       @Field("username") String username, @Field("generateUsername") boolean generateUsername);

    /**
     * Reaches the same updateAccountProfile endpoint as updateProfile but sends only the
     * privateProfile field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> setProfilePrivate(@Field("privateProfile") boolean privateProfile);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

    /**
     * Takes the same fields as loginWithSso plus api_server_url, but posts them to the connect
     * variant of the endpoint instead of the login one.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSso(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType,
                                        @Field("api_server_url") String apiServerUrl);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSso(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType,
                                      @Field("api_server_url") String apiServerUrl);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateAccount(@Field("email") String email, @Field("password") String password);

    /**
     * The image bytes go as the raw request body with the caller's RequestBody media type, and the
     * upload kind is fixed in the query as Avatar.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatar(@Body RequestBody image);

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    @POST("v1/flipboard/resendLastEmailConfirmation/{uid}")
    Observable<FlapObjectResult> resendEmailConfirmation();

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsername(@Query("username") String username);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    /**
     * The old password travels in the field named password and the new one in newPassword, so
     * swapping the arguments would send them under the wrong names.
     */
    @POST("v1/flipboard/changePassword/{uid}")
    @FormUrlEncoded
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String oldPassword, @Field("newPassword") String newPassword);

    /**
     * Every updateBoard method calls this same GET endpoint and differs only in which query keys
     * it sends; each one also sends the version the caller passes.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardVersion(@Query("boardId") String boardId, @Query("addSection") String addSection, @Query("version") int version);

    /**
     * Each magazine id becomes its own addMagazines parameter, for example two ids give
     * addMagazines=a&addMagazines=b.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addBoardMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> addMagazines, @Query("version") int version);

    /**
     * Unlike createBoardFromTopic, this sends its values as a form-encoded POST body, with one
     * addSection field per list element.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Field("title") String title, @Field("description") String description, @Field("addSection") List<String> addSections);

    /**
     * Creates a board through GET with the root topic and the initial sections as repeated
     * addSection query values.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardFromTopic(@Query("title") String boardName, @Query("rootTopic") String topic, @Query("addSection") List<String> addSections);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeBoardSection(@Query("boardId") String boardId, @Query("removeSection") String removeSection, @Query("version") int version);

    /**
     * Removes sections and adds exclusions in one request, each list element becoming its own
     * removeSection or addExclusion parameter.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeBoardSections(@Query("boardId") String boardId, @Query("removeSection") List<String> removeSections, @Query("addExclusion") List<String> addExclusions, @Query("version") int version);

    /**
     * A null list leaves its key out, so one of addSections or removeSections may be null when
     * only the other change is wanted.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardSections(@Query("boardId") String boardId, @Query("addSection") List<String> addSections,
                                                   @Query("removeSection") List<String> removeSections, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardTitle(@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardExclusion(@Query("boardId") String boardId, @Query("addExclusion") String addExclusion, @Query("version") int version);

    /**
     * ranking is sent with the exclusion changes in the same request, and a null ranking is left
     * out of the query.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardExclusions(@Query("boardId") String boardId, @Query("addExclusion") List<String> addExclusions,
                                                     @Query("removeExclusion") List<String> removeExclusions, @Query("ranking") String ranking, @Query("version") int version);

    /**
     * Each board id becomes a separate boardId query parameter, so several boards go in one call.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards();

    /**
     * Returns the unparsed response body, whereas updateFeedFlushed posts with nostream and
     * flushCache set and gets a parsed FeedItemStream back.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> updateFeed(@Query("sections") String sections);

    /**
     * The plain search sends only q, with none of the fixed category or nostream values the other
     * sectionSearch variants add.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> searchSectionsSimple(@Query("q") String query);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> searchSectionsMedium(@Query("q") String query, @Query("see_more") String seeMore);

    /**
     * nostream=true in the path lets the response be parsed whole into a SearchResultStream, where
     * searchSectionsMedium hands back the raw body.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionsWithPinterest(@Query("q") String query, @Query("see_more") String seeMoreUrl);

    /** The sections matching [query] by category (topics, magazines...), at most [resultCount] each. */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<flipboard.model.SectionSearchCategories> searchSectionCategories(@Query("q") String query, @Query("see_more") String seeMore, @Query("aggregate_result_count") Integer resultCount);

    /**
     * A null aggregateResultCount is dropped from the query, which leaves only the fixed values
     * and q.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionsWithCount(@Query("q") String query, @Query("aggregate_result_count") Integer aggregateResultCount);

    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> updateFeedFlushed(@Query("sections") String sections);

    /**
     * The service name goes in a form-encoded body field, not in the query.
     */
    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    /**
     * Each oid in the list becomes its own oid query parameter, so one call fetches activity for
     * many items.
     */
    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult<FeedItem>> getActivity(@Query("oid") List<String> oids);

    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(@Query("oid") String oid);

    /**
     * global is a primitive and is always sent, as the text true or false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult<FeedItem>> getCommentary(@Query("oid") List<String> oids, @Query("global") boolean global);

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(@Query("registrationId") String deviceRegistrationId);

    /**
     * Both values travel as query strings, so the user id must already be text here; unregisterFcm
     * does that conversion.
     */
    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(@Query("userid") String userid, @Query("registrationId") String deviceRegistrationId);

    /** Registers this device's Firebase push token for the signed-in user. */
    default Observable<FlapObjectResult> registerFcm(String token) {
        // Only forwards the token, so the push registration goes through the generic
        // registerNotification endpoint.
        return registerNotification(token);
    }

    /** Removes this device's Firebase push token from [userid]'s registrations. */
    default Observable<FlapObjectResult> unregisterFcm(long userid, String token) {
        // The numeric user id is turned into its decimal text before forwarding; for example 42L
        // goes out as userid=42.
        return unregisterNotification(String.valueOf(userid), token);
    }

    /**
     * Every id in userIds becomes its own serviceUserid parameter, all under the one service.
     */
    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> userIds, @Query("service") String service);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> getBlockedUsers(@Query("service") String service);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblock(@Query("serviceUserid") List<String> userids, @Query("service") String service);

    /**
     * follow and unfollow take the same three parameters and differ only in endpoint.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> follow(@Query("serviceUserid") List<String> serviceUserids, @Query("service") String serviceName, @Query("username") String userName);

    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollow(@Query("serviceUserid") List<String> serviceUserids, @Query("service") String serviceName, @Query("username") String userName);

    /**
     * service=flipboard is fixed in the path, and a null pageKey is left out of the query.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String serviceUserId, @Query("pageKey") String pageKey);

    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> like(@Query("oid") String oid);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlike(@Query("oid") String oid);

    /** Marks the items {@code oid} of the section {@code sectionid} unread for the user. */
    @POST("v1/social/markUnread/{uid}")
    Observable<FlapObjectResult<java.util.Map<String, Object>>> markUnread(@Query("sectionid") String sectionId, @Query("oid") List<String> itemIds);

    /**
     * The vote value is passed through as text; this interface does not restrict which values are
     * allowed.
     */
    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> vote(@Query("oid") String oid, @Query("vote") String vote);

    /**
     * The rootTopic field is named event_data.rootTopic, dot included, and Retrofit sends that
     * name literally; null fields are left out of the body.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(
            @Field("sectionid") String sid,
            @Field("title") String title,
            @Field("imageURL") String imageURL,
            @Field("createAction") String createAction,
            @Field("event_data.rootTopic") String rootTopic);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenUrl(@Field("url") String url, @Field("oid") String oid);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenUrl(@Field("url") String shortenedURL);

    /**
     * type=reportUser is fixed in the path, so only the reported user id and the magazine id vary.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> reportUser(@Query("fuid") String userId, @Query("section") String magazineId);

    /**
     * Any null argument is left out of the query, so this one endpoint also serves the narrower
     * flagItemWithUrl and flagSection calls.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid,
                                               @Query("section") String sectionIdentifier,
                                               @Query("url") String url,
                                               @Query("type") String type,
                                               @Query("commentid") String commentId,
                                               @Query("fuid") String userId);

    /**
     * Sends the same request as flagItem with commentId and userId left null.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemWithUrl(@Query("oid") String oid,
                                                       @Query("section") String sectionIdentifier,
                                                       @Query("url") String url,
                                                       @Query("type") String type);

    /**
     * Flags a whole section: only section and type go in the query.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagSection(@Query("section") String sectionIdentifier, @Query("type") String type);

    /**
     * Mixes query parameters with a request body; the wrapper object is turned into the body by
     * whatever converter the Retrofit instance is set up with.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> reportAd(@Query("queryId") String queryId,
                                              @Query("section") String ad,
                                              @Query("type") String does_not_make_sense,
                                              @Query("needsSignedUrl") boolean needsSignedUrl,
                                              @Body AdReportingBodyFlapWrapper adReportingBodyFlapWrapper);

    /**
     * Each entry of targets and links becomes a repeated form field, and each MentionLink goes
     * through Retrofit's string conversion to become a field value.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> composePost(@Field("message") String text,
                                                     @Field("service") String service,
                                                     @Field("url") String url,
                                                     @Field("sectionid") String sectionIdentifier,
                                                     @Field("target") List<String> targets,
                                                     @Field("link") List<MentionLink> links);

    /**
     * force uses @Query while the other values use @Field, so it travels apart from them.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> postReply(@Field("oid") String oid,
                                                                @Field("text") String text,
                                                                @Field("link") List<MentionLink> links,
                                                                @Field("parent") String parent,
                                                                @Query("force") boolean force);

    /**
     * Both values go in the form body; target names what is removed from the item oid.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String oid,
                                                                  @Field("target") String target);

    /**
     * Width and height go in the query while the image bytes form the raw body.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> uploadImage(@Query("width") int width,
                                                     @Query("height") int height,
                                                     @Query("reserved") String reserved,
                                                     @Body RequestBody image);

    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadAdScreenshot(@Url String path,
                                             @Header("Cookie") Set<String> serviceCookie,
                                             @Part("screenshot.jpg") RequestBody screenshot,
                                             @Part("ad.json") RequestBody ad,
                                             @Part("metadata.json") RequestBody metadata);

    /**
     * Uploads an ad report's attachments (screenshot, the ad as JSON, the report as JSON) to the
     * presigned URL the report call answered with; parts left null are not sent.
     */
    @Multipart
    @PUT
    Observable<Response<ResponseBody>> postAdInfo(@Url String presignedUrl,
                                                  @Header("X-Device-Info") String deviceInfo,
                                                  @Part("screenshot.jpg") RequestBody screenshot,
                                                  @Part("ad.json") RequestBody ad,
                                                  @Part("metadata.json") RequestBody metadata);

    /**
     * Returns the content guide for the one section id given.
     */
    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getContentGuide(@Query("section") String sectionId);

    /**
     * The conditional headers let the server answer 304, and the Response wrapper emits that
     * status and its headers instead of failing. The map named headers actually becomes extra
     * query parameters, and Retrofit rejects a null map or any null key or value in it.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> fetchStaticFileWithHeaders(@Path("fileName") String name,
                                                     @Header("If-None-Match") String etag,
                                                     @Header("If-Modified-Since") String lastModifiedSince,
                                                     @Query("lang") String language,
                                                     @Query("locale") String locale,
                                                     @QueryMap Map<String, Object> headers);

    /**
     * The same static-file request as fetchStaticFileWithHeaders without the extra query map; it
     * returns a Call, so the caller runs it with execute or enqueue instead of subscribing.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(@Path("fileName") String name,
                              @Header("If-None-Match") String etag,
                              @Header("If-Modified-Since") String lastModifiedSince,
                              @Query("lang") String language,
                              @Query("locale") String locale);

    /**
     * Requests a fixed static file, with premium=1 set in the path.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> getContentGuideConfig();

    /**
     * Takes no parameters; the reserved URL comes back in the FlapObjectResult.
     */
    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    /**
     * Accepts the invite to the magazine target using the token from that invite.
     */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<AcceptInviteResponse> acceptContributorInvite(@Query("target") String magazineSectionId,
                                                             @Query("inviteToken") String inviteToken);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> getMagazineContributors(@Query("sectionid") String sectionId);

    /** Removes the contributor [contributorId] from the magazine [target] (owner only). */
    @GET("v1/curator/removeContributor/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeContributor(@Query("target") String target,
                                                                      @Query("contributorid") String contributorId);

    /**
     * All three values are sent as form fields of a POST, and a null one is left out.
     */
    @FormUrlEncoded
    @POST("v1/curator/galleNex/{uid}")
    Observable<GalleNexResponse> galleNex(@Field("title") String title,
                                                      @Field("description") String magazineDescription,
                                                      @Field("magazineVisibility") String magazineVisibility);

    /**
     * limit is always sent, while a null pageKey is omitted.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getMembers(@Query("target") String target,
                                                @Query("limit") int limit,
                                                @Query("pageKey") String pageKey);

    /**
     * Same paging as getMembers, with filter=experts fixed in the path.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getExpertMembers(@Query("target") String target,
                                                      @Query("limit") int limit,
                                                      @Query("pageKey") String pageKey);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getCommunityMembers(@Query("ownerid") String userId);

    /**
     * leaveCommunity and joinCommunity take the same target and differ only in endpoint.
     */
    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunity(@Query("target") String magazineSectionIdentifier);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunity(@Query("target") String magazineSectionIdentifier);

    /**
     * getMagazines looks up magazines by owner id, getContributorMagazines by contributor id.
     */
    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getMagazines(@Query("ownerid") String userId);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String userId);

    /**
     * Moves the magazine moveId to sit right after anchorId.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazineAfter(@Field("moveId") String moveTargetId,
                                                   @Field("anchorId") String anchorTargetId);

    /**
     * The path fixes four key parameters and Retrofit appends the four value parameters in
     * declaration order, so the n-th value lines up with the n-th key. A null String value is
     * dropped from the query and would shift the later values against the keys.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> editMagazineSettings(@Query("target") String magazineSectionId,
                                                           @Query("value") String magazineVisibility,
                                                           @Query("value") String magazineTitle,
                                                           @Query("value") String magazineDescription,
                                                           @Query("value") boolean magazineContributorsCanInviteOthers);

    /**
     * Stories related to those of the section {@code sectionId} (e.g. the author's other
     * stories), streamed as one group item holding them.
     */
    @Streaming
    @GET("v1/content/relatedStories/{uid}")
    io.reactivex.rxjava3.core.Observable<ResponseBody> getRelatedStories(@Query("sectionid") String sectionId);

    /** Makes the item {@code itemId} the cover of the magazine {@code magazineTarget}. */
    @GET("v1/curator/editMagazine/{uid}?key=magazineCoverItemId")
    Observable<FlapObjectResult<Map<String, Object>>> setMagazineCover(@Query("target") String magazineTarget, @Query("value") String itemId);

    /** Takes the item {@code itemId} out of the magazine {@code magazineTarget}. */
    @GET("v1/curator/removeItem/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeItemFromMagazine(@Query("target") String magazineTarget, @Query("oid") String itemId);

    /**
     * Tells the server the user wants less of {@code id} (a "topic" or a "url") in the section
     * {@code sectionId}; with {@code undo} the earlier report is taken back.
     */
    @GET("v1/social/disinterest/{uid}")
    Observable<FlipboardBaseResponse> reportDisinterest(@Query("type") String type,
                                                       @Query("id") String id,
                                                       @Query("sectionid") String sectionId,
                                                       @Query("time") long timeMillis,
                                                       @Query("undo") boolean undo);

    /** Sets the magazine's cover back to the automatic choice (its newest item). */
    @GET("v1/curator/editMagazine/{uid}?key=magazineCoverItemId&value=")
    Observable<FlapObjectResult<Map<String, Object>>> resetMagazineCover(@Query("target") String magazineTarget);

    /** Deletes the magazine [magazineTarget] (owner only). */
    @GET("v1/curator/destroyMagazine/{uid}")
    Observable<FlipboardBaseResponse> destroyMagazine(@Query("target") String magazineTarget);

    /**
     * Uses the same key/value form of editMagazine with the single key magazinePinnedItem.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    Observable<FlipboardBaseResponse> setPinnedItem(@Query("target") String magazineSectionIdentifier,
                                                    @Query("value") String pinnedItem);

    /**
     * A null pageKey is omitted from the query.
     */
    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getThanksLists(@Query("pageKey") String pageKey);

    /**
     * pageKey=local is fixed in the path, and the coordinates go as decimal text in lat and lon.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLocations(@Query("lat") double latitude,
                                                          @Query("lon") double longitude);

    /**
     * Returns the customization data for the topic id given.
     */
    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    /**
     * revision is boxed, so null leaves it out and sends only the fixed type=user.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * Retrofit does no compression itself, so state must already hold deflate-compressed bytes
     * matching the declared Content-Encoding.
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long id,
                                       @Query("revision") Integer revision,
                                       @Body RequestBody state);

    /**
     * Takes no parameters.
     */
    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> listPackages();

    /**
     * Both values are primitives and always go in the query.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int version, @Query("localTime") long localTime);

    /**
     * version goes in the query and the section ids go in the form body, one sections field each.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavorites(@Query("version") int version, @Field("sections") List<String> sectionIds);

    /**
     * The same endpoint as addCarouselFavorites, but it adds one section described by id, title
     * and image URL instead of a list of ids.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselSection(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String imageURL);

    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeCarouselFavorites(@Query("version") int version, @Field("sections") List<String> sectionIds);

    /**
     * Both indexes are sent as form fields, next to the version in the query.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveCarouselFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    /**
     * optOutCarouselFavorites and optOutAddedCarouselFavorites post to the same endpoint and
     * differ only in the field name, removeSections or addSections, that each id is repeated
     * under.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselFavorites(@Field("removeSections") Iterable<String> optoutSectionIds);

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutAddedCarouselFavorites(@Field("addSections") Iterable<String> optoutSectionIds);

    /**
     * ts and undo are primitives and always sent; a null type, entity or context is left out.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> sendNegativePreference(@Query("type") String type,
                                                        @Query("entity") String entity,
                                                        @Query("context") String context,
                                                        @Query("ts") long ts,
                                                        @Query("undo") boolean undo);

    /**
     * encoded=true sends pageKey as given, without percent-encoding, so it must already be in
     * URL-encoded form.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedPage(@Query("sections") String sectionIds,
                                    @Query("limit") int limit,
                                    @Query(value = "pageKey", encoded = true) String pageKey,
                                    @Query("ngl") boolean enableNgl);

    @Streaming
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> updateFeedWithOptions(@Query("sections") String sectionIds,
                                           @Query("wasAutoRefresh") boolean wasAutoRefresh,
                                           @Query("limit") int limit,
                                           @Query("coverSections") String coverSections,
                                           @Query("ngl") boolean enableNgl,
                                           @QueryMap Map<String, Object> options,
                                           @Body RequestBody body);

    /**
     * The leading slash makes this path resolve from the host root, dropping any path that the
     * base URL carries.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsers();

    /**
     * Each id becomes its own edu_id parameter; called with no ids it sends the same request as
     * getEduUsers.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsersById(@Query("edu_id") String... eduIds);
}
