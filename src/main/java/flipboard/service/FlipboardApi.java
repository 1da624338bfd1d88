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

import lp.u_2;

import op.c_2;
import op.e_2;
import op.f_2;
import op.i_2;
import op.k_2;
import op.o_2;
import op.p_2;
import op.s_2;
import op.t_2;
import op.w_2;

import uo.c0_2;

import zj.m_2;

/**
 * Definition of the Flipboard API endpoints.
 *
 */
public interface FlipboardApi {

    /**
     * No argument fills {uid}. states=user and refreshFlipboard=true are fixed in the path, and
     * revisions is the only value the caller chooses.
     */
    @f_2("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    m_2<UserInfo> getUserInfo(@t_2("revisions") int revisions);

    /**
     * Same path as getAllBoards; this one narrows the result with boardIds.
     */
    @f_2("v1/flipboard/boards/{uid}")
    m_2<BoardsResponse> getBoards(@t_2("boardIds") String boardIds);

    /**
     * Sends no boardIds, unlike getBoards on the same path.
     */
    @f_2("v1/flipboard/boards/{uid}")
    m_2<BoardsResponse> getAllBoards();

    @o_2("v1/flipboard/logout/{uid}")
    m_2<Object> logout();

    @o_2("v1/flipboard/requestMagicLink")
    m_2<FlapObjectResult> requestMagicLink(@t_2("email") String email);

    /**
     * The path carries a literal 0 where most endpoints carry {uid}.
     */
    @o_2("v1/flipboard/loginWithMagicLink/0")
    m_2<UserInfo> loginWithMagicLink(@t_2("email") String email, @t_2("token") String token);

    @e_2
    @o_2("v1/flipboard/login/{uid}")
    m_2<UserInfo> login(@c_2("username") String username, @c_2("password") String password, @c_2("forgetCurrentAccount") Boolean forgetCurrentAccount);

    @e_2
    @o_2("v1/flipboard/connect/{uid}")
    m_2<UserInfo> connectAccount(@c_2("email") String email, @c_2("realName") String realName, @c_2("password") String password,
                                        @c_2("image") String image, @c_2("from") String from, @i_2("SL-Token") String slToken);

    @e_2
    @o_2("v1/flipboard/updateAccountProfile/{uid}")
    m_2<UserInfo> updateProfile(@c_2("realName") String realName, @c_2("image") String image, @c_2("description") String description,
                                       @c_2("username") String username, @c_2("generateUsername") boolean generateUsername);

    /**
     * Same endpoint as updateProfile, but only the privateProfile field is sent.
     */
    @e_2
    @o_2("v1/flipboard/updateAccountProfile/{uid}")
    m_2<UserInfo> setProfilePrivate(@c_2("privateProfile") boolean privateProfile);

    @e_2
    @o_2("v1/flipboard/loginWithToken/{uid}")
    m_2<UserInfo> loginWithToken(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType);

    @e_2
    @o_2("v1/flipboard/connectWithSSOWithToken/{uid}")
    m_2<UserInfo> connectWithSso(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType,
                                        @c_2("api_server_url") String apiServerUrl);

    @e_2
    @o_2("v1/flipboard/loginWithSSOWithToken/{uid}")
    m_2<UserInfo> loginWithSso(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType,
                                      @c_2("api_server_url") String apiServerUrl);

    @e_2
    @o_2("v1/flipboard/updateAccount/{uid}")
    m_2<UserInfo> updateAccount(@c_2("email") String email, @c_2("password") String password);

    @o_2("v1/flipboard/uploadImage/{uid}?type=Avatar")
    m_2<FlapObjectResult<String>> uploadAvatar(@op.a_2 c0_2 image);

    @e_2
    @o_2("v1/flipboard/updateEmail/{uid}")
    m_2<FlapObjectResult<String>> updateEmail(@c_2("email") String email);

    @o_2("v1/flipboard/resendLastEmailConfirmation/{uid}")
    m_2<FlapObjectResult> resendEmailConfirmation();

    @f_2("v1/flipboard/checkUsername/{uid}")
    m_2<CheckUsernameResponse> checkUsername(@t_2("username") String username);

    @f_2("v1/flipboard/checkEmail/{uid}")
    m_2<CheckEmailResponse> checkEmail(@t_2("email") String email);

    /**
     * The old password goes out under the name "password" and the new one under "newPassword".
     */
    @o_2("v1/flipboard/changePassword/{uid}")
    @e_2
    m_2<FlipboardBaseResponse> changePassword(@c_2("password") String oldPassword, @c_2("newPassword") String newPassword);

    /**
     * All updateBoard methods below share this path and differ only in which names they send.
     * Every one carries the board version alongside the change.
     */
    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardVersion(@t_2("boardId") String boardId, @t_2("addSection") String addSection, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> addBoardMagazines(@t_2("boardId") String boardId, @t_2("addMagazines") List<String> addMagazines, @t_2("version") int version);

    @e_2
    @o_2("v1/flipboard/createBoard/{uid}")
    m_2<BoardsResponse> createBoard(@c_2("title") String title, @c_2("description") String description, @c_2("addSection") List<String> addSections);

    /**
     * Same path as createBoard, but declared with the annotations of the updateBoard calls instead
     * of those of createBoard, and it adds rootTopic.
     */
    @f_2("v1/flipboard/createBoard/{uid}")
    m_2<BoardsResponse> createBoardFromTopic(@t_2("title") String boardName, @t_2("rootTopic") String topic, @t_2("addSection") List<String> addSections);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> removeBoardSection(@t_2("boardId") String boardId, @t_2("removeSection") String removeSection, @t_2("version") int version);

    /**
     * Removes several sections and adds exclusions in one update; removeBoardSection handles a
     * single section only.
     */
    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> removeBoardSections(@t_2("boardId") String boardId, @t_2("removeSection") List<String> removeSections, @t_2("addExclusion") List<String> addExclusions, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardSections(@t_2("boardId") String boardId, @t_2("addSection") List<String> addSections,
                                                   @t_2("removeSection") List<String> removeSections, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardTitle(@t_2("boardId") String boardId, @t_2("title") String title, @t_2("description") String description, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardExclusion(@t_2("boardId") String boardId, @t_2("addExclusion") String addExclusion, @t_2("version") int version);

    /**
     * Besides the two exclusion lists, this variant also sends ranking.
     */
    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardExclusions(@t_2("boardId") String boardId, @t_2("addExclusion") List<String> addExclusions,
                                                     @t_2("removeExclusion") List<String> removeExclusions, @t_2("ranking") String ranking, @t_2("version") int version);

    /**
     * Each board id in the list is sent under the repeated name boardId.
     */
    @f_2("v1/flipboard/deleteBoards/{uid}")
    m_2<FlipboardBaseResponse> deleteBoards(@t_2("boardId") List<String> boardIds);

    @f_2("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    m_2<RecommendedBoards> getRecommendedBoards();

    @f_2("v1/users/updateFeed/{uid}")
    m_2<uo.e0_2> updateFeed(@t_2("sections") String sections);

    @f_2("v1/social/sectionSearch/{uid}")
    m_2<uo.e0_2> searchSectionsSimple(@t_2("q") String query);

    /**
     * Without nostream the reply is returned as a raw body. The two variants below add
     * nostream=true and come back parsed as SearchResultStream.
     */
    @f_2("v1/social/sectionSearch/{uid}?categories=medium2")
    m_2<uo.e0_2> searchSectionsMedium(@t_2("q") String query, @t_2("see_more") String seeMore);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    m_2<SearchResultStream> searchSectionsWithPinterest(@t_2("q") String query, @t_2("see_more") String seeMoreUrl);

    /**
     * Same request as searchSectionsWithPinterest, with aggregate_result_count in place of
     * see_more.
     */
    @f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    m_2<SearchResultStream> searchSectionsWithCount(@t_2("q") String query, @t_2("aggregate_result_count") Integer aggregateResultCount);

    /**
     * Adds nostream=1 and flushCache=1 to the updateFeed path. The reply is parsed as a
     * FeedItemStream instead of returned raw.
     */
    @o_2("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    m_2<FeedItemStream> updateFeedFlushed(@t_2("sections") String sections);

    @e_2
    @o_2("v1/social/unreadCount/{uid}")
    m_2<UnreadNotificationsResponse> getUnreadCount(@c_2("service") String service);

    @f_2("v1/social/activity/{uid}")
    m_2<CommentaryResult<FeedItem>> getActivity(@t_2("oid") List<String> oids);

    @f_2("v1/social/comments/{uid}")
    m_2<CommentaryResult> getComments(@t_2("oid") String oid);

    @f_2("v1/social/commentary/{uid}")
    m_2<CommentaryResult<FeedItem>> getCommentary(@t_2("oid") List<String> oids, @t_2("global") boolean global);

    @f_2("v1/social/registerNotification/{uid}")
    m_2<FlapObjectResult> registerNotification(@t_2("registrationId") String deviceRegistrationId);

    @f_2("v1/social/unregisterNotification/{uid}")
    m_2<FlapObjectResult> unregisterNotification(@t_2("userid") String userid, @t_2("registrationId") String deviceRegistrationId);

    /**
     * Each id in userIds is sent under the repeated name serviceUserid.
     */
    @f_2("v1/social/block/{uid}")
    m_2<FlapObjectResult> blockUsers(@t_2("serviceUserid") List<String> userIds, @t_2("service") String service);

    @f_2("v1/social/blocks/{uid}")
    m_2<BlockedUsersResponse> getBlockedUsers(@t_2("service") String service);

    @f_2("v1/social/unblock/{uid}")
    m_2<FlapObjectResult> unblock(@t_2("serviceUserid") List<String> userids, @t_2("service") String service);

    @f_2("v1/social/follow/{uid}")
    m_2<FlapObjectResult> follow(@t_2("serviceUserid") List<String> serviceUserids, @t_2("service") String serviceName, @t_2("username") String userName);

    @f_2("v1/social/unfollow/{uid}")
    m_2<FlapObjectResult> unfollow(@t_2("serviceUserid") List<String> serviceUserids, @t_2("service") String serviceName, @t_2("username") String userName);

    /**
     * service=flipboard is fixed in the path; pageKey selects the next page of followers.
     */
    @f_2("v1/social/followers/{uid}?service=flipboard")
    m_2<UserListResult> getFollowers(@t_2("serviceUserid") String serviceUserId, @t_2("pageKey") String pageKey);

    @o_2("v1/social/like/{uid}")
    m_2<FlapObjectResult> like(@t_2("oid") String oid);

    @o_2("v1/social/unlike/{uid}")
    m_2<FlapObjectResult> unlike(@t_2("oid") String oid);

    @f_2("v1/social/vote/{uid}")
    m_2<FlapObjectResult> vote(@t_2("oid") String oid, @t_2("vote") String vote);

    /**
     * The root topic is sent under the dotted name event_data.rootTopic exactly as written.
     */
    @e_2
    @o_2("v1/social/shortenSection/{uid}")
    m_2<ShortenSectionResponse> shortenSection(
            @c_2("sectionid") String sid,
            @c_2("title") String title,
            @c_2("imageURL") String imageURL,
            @c_2("createAction") String createAction,
            @c_2("event_data.rootTopic") String rootTopic);

    @e_2
    @o_2("v1/social/shortenURL/{uid}")
    m_2<ShortenURLResponse> shortenUrl(@c_2("url") String url, @c_2("oid") String oid);

    @e_2
    @o_2("v1/social/lengthenURL/{uid}")
    m_2<LengthenURLResponse> lengthenUrl(@c_2("url") String shortenedURL);

    /**
     * type=reportUser is fixed on the flagItem path; flagItem and flagItemWithUrl take the type
     * from the caller instead.
     */
    @f_2("v1/social/flagItem/{uid}?type=reportUser")
    m_2<FlipboardBaseResponse> reportUser(@t_2("fuid") String userId, @t_2("section") String magazineId);

    @f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagItem(@t_2("oid") String oid,
                                               @t_2("section") String sectionIdentifier,
                                               @t_2("url") String url,
                                               @t_2("type") String type,
                                               @t_2("commentid") String commentId,
                                               @t_2("fuid") String userId);

    @f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagItemWithUrl(@t_2("oid") String oid,
                                                       @t_2("section") String sectionIdentifier,
                                                       @t_2("url") String url,
                                                       @t_2("type") String type);

    @f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagSection(@t_2("section") String sectionIdentifier, @t_2("type") String type);

    /**
     * queryId, section, type and needsSignedUrl travel alongside a request body holding the report
     * wrapper.
     */
    @o_2("v1/social/flagAd/{uid}")
    m_2<AdReportResponse> reportAd(@t_2("queryId") String queryId,
                                              @t_2("section") String ad,
                                              @t_2("type") String does_not_make_sense,
                                              @t_2("needsSignedUrl") boolean needsSignedUrl,
                                              @op.a_2 AdReportingBodyFlapWrapper adReportingBodyFlapWrapper);

    @e_2
    @o_2("v1/social/compose/{uid}")
    m_2<FlapObjectResult<String>> composePost(@c_2("message") String text,
                                                     @c_2("service") String service,
                                                     @c_2("url") String url,
                                                     @c_2("sectionid") String sectionIdentifier,
                                                     @c_2("target") List<String> targets,
                                                     @c_2("link") List<MentionLink> links);

    /**
     * force uses t_2 while the other values use c_2, so it travels apart from them.
     */
    @e_2
    @o_2("v1/social/reply/{uid}")
    m_2<FlapObjectResult<Map<String, Object>>> postReply(@c_2("oid") String oid,
                                                                @c_2("text") String text,
                                                                @c_2("link") List<MentionLink> links,
                                                                @c_2("parent") String parent,
                                                                @t_2("force") boolean force);

    @e_2
    @o_2("v1/social/replyRemove/{uid}")
    m_2<FlapObjectResult<Map<String, Object>>> removeReply(@c_2("oid") String oid,
                                                                  @c_2("target") String target);

    /**
     * The image is the request body; width, height and reserved travel apart from it.
     */
    @o_2("v1/social/imageURL/{uid}")
    m_2<FlapObjectResult<String>> uploadImage(@t_2("width") int width,
                                                     @t_2("height") int height,
                                                     @t_2("reserved") String reserved,
                                                     @op.a_2 c0_2 image);

    /**
     * No path is fixed here; the path argument supplies it on each call. The three body parts go
     * out under the names screenshot.jpg, ad.json and metadata.json, together with the given
     * cookies.
     */
    @op.l_2
    @p_2
    m_2<u_2<uo.e0_2>> uploadAdScreenshot(@op.y_2 String path,
                                             @i_2("Cookie") Set<String> serviceCookie,
                                             @op.q_2("screenshot.jpg") c0_2 screenshot,
                                             @op.q_2("ad.json") c0_2 ad,
                                             @op.q_2("metadata.json") c0_2 metadata);

    @f_2("v1/flipboard/sectionContentGuide/{uid}")
    m_2<ContentGuideResponse> getContentGuide(@t_2("section") String sectionId);

    /**
     * The etag and date from an earlier fetch go out as If-None-Match and If-Modified-Since. Under
     * HTTP rules the server may then answer 304 with no body when the file is unchanged.
     */
    @f_2("v1/static/{fileName}")
    m_2<u_2<uo.e0_2>> fetchStaticFileWithHeaders(@s_2("fileName") String name,
                                                     @i_2("If-None-Match") String etag,
                                                     @i_2("If-Modified-Since") String lastModifiedSince,
                                                     @t_2("lang") String language,
                                                     @t_2("locale") String locale,
                                                     @op.u_2 Map<String, Object> headers);

    /**
     * Same request as fetchStaticFileWithHeaders without the extra header map, returned as a
     * different result type.
     */
    @f_2("v1/static/{fileName}")
    lp.b_2<uo.e0_2> fetchStaticFile(@s_2("fileName") String name,
                              @i_2("If-None-Match") String etag,
                              @i_2("If-Modified-Since") String lastModifiedSince,
                              @t_2("lang") String language,
                              @t_2("locale") String locale);

    /**
     * Same static path as fetchStaticFile, fixed to contentGuide.json with premium=1.
     */
    @f_2("v1/static/contentGuide.json?premium=1")
    m_2<ConfigContentGuide> getContentGuideConfig();

    @f_2("v1/social/reserveURL/{uid}")
    m_2<FlapObjectResult<String>> reserveUrl();

    @f_2("v1/curator/acceptContributorInvite/{uid}")
    m_2<AcceptInviteResponse> acceptContributorInvite(@t_2("target") String magazineSectionId,
                                                             @t_2("inviteToken") String inviteToken);

    @f_2("v1/curator/magazineContributors/{uid}")
    m_2<ContributorsResponse> getMagazineContributors(@t_2("sectionid") String sectionId);

    @e_2
    @o_2("v1/curator/galleNex/{uid}")
    m_2<GalleNexResponse> galleNex(@c_2("title") String title,
                                                      @c_2("description") String magazineDescription,
                                                      @c_2("magazineVisibility") String magazineVisibility);

    @f_2("v1/community/members/{uid}")
    m_2<ContributorsResponse> getMembers(@t_2("target") String target,
                                                @t_2("limit") int limit,
                                                @t_2("pageKey") String pageKey);

    /**
     * Same as getMembers, plus a fixed filter=experts.
     */
    @f_2("v1/community/members/{uid}?filter=experts")
    m_2<ContributorsResponse> getExpertMembers(@t_2("target") String target,
                                                      @t_2("limit") int limit,
                                                      @t_2("pageKey") String pageKey);

    @f_2("v1/community/member/{uid}")
    m_2<CommunityListResult> getCommunityMembers(@t_2("ownerid") String userId);

    @f_2("v1/community/unjoin/{uid}")
    m_2<CommunityListResult> leaveCommunity(@t_2("target") String magazineSectionIdentifier);

    @f_2("v1/community/join/{uid}")
    m_2<CommunityListResult> joinCommunity(@t_2("target") String magazineSectionIdentifier);

    @f_2("v1/curator/magazines/{uid}")
    m_2<MagazineListResult> getMagazines(@t_2("ownerid") String userId);

    @f_2("v1/curator/contributorMagazines/{uid}")
    m_2<MagazineListResult> getContributorMagazines(@t_2("contributorid") String userId);

    @e_2
    @o_2("v1/curator/moveMagazineAfterMagazine/{uid}")
    m_2<FlapObjectResult> moveMagazineAfter(@c_2("moveId") String moveTargetId,
                                                   @c_2("anchorId") String anchorTargetId);

    /**
     * The path lists four key entries and the method sends four value entries. The arguments
     * follow the key order: visibility, title, description, contributors-can-invite. Reordering
     * either list pairs values with the wrong keys.
     */
    @f_2("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    m_2<FlipboardBaseResponse> editMagazineSettings(@t_2("target") String magazineSectionId,
                                                           @t_2("value") String magazineVisibility,
                                                           @t_2("value") String magazineTitle,
                                                           @t_2("value") String magazineDescription,
                                                           @t_2("value") boolean magazineContributorsCanInviteOthers);

    @f_2("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    m_2<FlipboardBaseResponse> setPinnedItem(@t_2("target") String magazineSectionIdentifier,
                                                    @t_2("value") String pinnedItem);

    @f_2("v1/social/getMyThanksLists/{uid}")
    m_2<MyListResult> getThanksLists(@t_2("pageKey") String pageKey);

    /**
     * Reuses the getMyFlipboardLists path with pageKey fixed to local. The coordinates are sent as
     * lat and lon.
     */
    @f_2("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    m_2<NearbyLocationResponse> getNearbyLocations(@t_2("lat") double latitude,
                                                          @t_2("lon") double longitude);

    @f_2("v1/flipboard/customizeBoard/{uid}")
    m_2<CustomizeBoardResponse> customizeBoard(@t_2("topicId") String topicId);

    @f_2("v1/social/getState/{uid}?type=user")
    m_2<UserState> getUserState(@t_2("revision") Integer revision);

    /**
     * The declared headers mark the body as deflate-encoded form data, so the state passed in must
     * already be in that encoding. Nothing in this declaration compresses it.
     */
    @k_2({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @o_2("v1/social/putState/{uid}?type=user")
    m_2<UserState> putUserState(@t_2("userid") long id,
                                       @t_2("revision") Integer revision,
                                       @op.a_2 c0_2 state);

    @f_2("v1/packages/listPackages/{uid}")
    m_2<ListStoryboardsResponse> listPackages();

    @f_2("v1/userstate/getCarouselFavorites/{uid}")
    m_2<FavoritesResponse> getCarouselFavorites(@t_2("version") int version, @t_2("localTime") long localTime);

    /**
     * Same path as addCarouselSection. This one adds several sections by id, the other adds one
     * section with its title and image URL. version travels apart from the form fields.
     */
    @e_2
    @o_2("v1/userstate/addCarouselFavorites/{uid}")
    m_2<AddFavoritesResponse> addCarouselFavorites(@t_2("version") int version, @c_2("sections") List<String> sectionIds);

    @e_2
    @o_2("v1/userstate/addCarouselFavorites/{uid}")
    m_2<AddFavoritesResponse> addCarouselSection(@t_2("version") int version, @c_2("sectionId") String sectionId, @c_2("title") String title, @c_2("imageURL") String imageURL);

    @e_2
    @o_2("v1/userstate/removeCarouselFavorites/{uid}")
    m_2<FlapObjectResult> removeCarouselFavorites(@t_2("version") int version, @c_2("sections") List<String> sectionIds);

    @e_2
    @o_2("v1/userstate/moveCarouselFavorite/{uid}")
    m_2<FlapObjectResult> moveCarouselFavorite(@t_2("version") int version, @c_2("fromIndex") int fromIndex, @c_2("toIndex") int toIndex);

    /**
     * This and optOutAddedCarouselFavorites share one path; one sends removeSections, the other
     * addSections.
     */
    @e_2
    @o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    m_2<FavoritesResponse> optOutCarouselFavorites(@c_2("removeSections") Iterable<String> optoutSectionIds);

    @e_2
    @o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    m_2<FavoritesResponse> optOutAddedCarouselFavorites(@c_2("addSections") Iterable<String> optoutSectionIds);

    @f_2("v1/flipboard/negativePreferences/{uid}")
    m_2<FlapObjectResult> sendNegativePreference(@t_2("type") String type,
                                                        @t_2("entity") String entity,
                                                        @t_2("context") String context,
                                                        @t_2("ts") long ts,
                                                        @t_2("undo") boolean undo);

    /**
     * pageKey is the only value here marked encoded = true, so a page key taken from an earlier
     * response should be passed without encoding it again.
     */
    @o_2("v1/users/updateFeed/{uid}")
    @w_2
    m_2<uo.e0_2> updateFeedPage(@t_2("sections") String sectionIds,
                                    @t_2("limit") int limit,
                                    @t_2(value = "pageKey", encoded = true) String pageKey,
                                    @t_2("ngl") boolean enableNgl);

    /**
     * Shares the updateFeed path with updateFeedPage, but also sends wasAutoRefresh,
     * coverSections, an options map and a request body.
     */
    @w_2
    @o_2("v1/users/updateFeed/{uid}")
    m_2<uo.e0_2> updateFeedWithOptions(@t_2("sections") String sectionIds,
                                           @t_2("wasAutoRefresh") boolean wasAutoRefresh,
                                           @t_2("limit") int limit,
                                           @t_2("coverSections") String coverSections,
                                           @t_2("ngl") boolean enableNgl,
                                           @op.u_2 Map<String, Object> options,
                                           @op.a_2 c0_2 body);

    /**
     * Unlike every other path here, this one begins with a slash and has no {uid}.
     */
    @f_2("/v1/users/edu")
    m_2<UserCommsResponse> getEduUsers();

    /**
     * Each id in the varargs is sent under the same edu_id name.
     */
    @f_2("/v1/users/edu")
    m_2<UserCommsResponse> getEduUsersById(@t_2("edu_id") String... eduIds);
}
