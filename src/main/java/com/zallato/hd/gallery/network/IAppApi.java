/*
 * Retrofit declaration of the backend calls: each method is asynchronous and returns void, handing
 * the parsed body or an error to its Callback. @Path values are put into the URL, @Query values
 * are appended to it, and @Field values are sent as a form body, which @FormUrlEncoded requires.
 * Callers supply the Authorization value themselves; the phone-binding calls and createDevice send
 * none.
 */
package com.zallato.hd.gallery.network;

import com.zallato.hd.gallery.entity.NetApplyMessageData;
import com.zallato.hd.gallery.entity.net.NetGroups;
import com.zallato.hd.gallery.entity.net.NetMember;
import com.zallato.hd.gallery.entity.netresponse.BusinessAdResponse;
import com.zallato.hd.gallery.entity.netresponse.BusinessMusicResponse;
import com.zallato.hd.gallery.entity.netresponse.NetMomentResponse;
import com.zallato.hd.gallery.entity.netresponse.NetMyContactResponse;
import com.zallato.hd.gallery.entity.netresponse.NetPushMomentResponse;
import com.zallato.hd.gallery.entity.netresponse.NetQNTokenResponse;
import com.zallato.hd.gallery.entity.netresponse.VoipResponse;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The backend API. The credential (the account's token or user id) goes in the Authorization
 * header; writes are form posts, and deletes post to ".../delete".
 */
public interface IAppApi {
    /**
     * The header name shared by every authenticated call; as an interface field it is implicitly
     * public, static and final.
     */
    String AUTH = "Authorization";

    /**
     * Pages through the device's moments, with page_size and page sent in the query.
     */
    @GET("/device/moment")
    void getMomentByDevice(@Header(AUTH) String token, @Query("page_size") int pageSize, @Query("page") int page,
                           Callback<NetMomentResponse> callback);

    /**
     * Fetches the moments changed since the tstp timestamp, paged, with order passed through as
     * given.
     */
    @GET("/device/moment/sync")
    void syncMomentByDevice(@Header(AUTH) String token, @Query("tstp") long tstp, @Query("page_size") int pageSize,
                            @Query("page") int page, @Query("order") String order, Callback<NetMomentResponse> callback);

    /**
     * Fetches one moment by id; the response uses the pushed-moment shape, not a page.
     */
    @GET("/moment/{mid}")
    void getMomentById(@Header(AUTH) String token, @Path("mid") int mid, Callback<NetPushMomentResponse> callback);

    /**
     * Here page comes before page_size in the parameter list, the reverse of the device calls, so
     * callers must pass them in this order.
     */
    @GET("/user/{username}/moment")
    void getMomentByUser(@Header(AUTH) String token, @Path("username") String username, @Query("page") int page,
                         @Query("page_size") int pageSize, Callback<NetMomentResponse> callback);

    @GET("/circle/{slug}/moment")
    void getMomentByGroup(@Header(AUTH) String token, @Path("slug") String slug, @Query("page") int page,
                          @Query("page_size") int pageSize, Callback<NetMomentResponse> callback);

    /**
     * Fetches the moments of one user within one circle; both path parts are required.
     */
    @GET("/circle/{slug}/user/{username}/moment")
    void getMomentByUserAndGroup(@Header(AUTH) String token, @Path("slug") String slug, @Path("username") String username,
                                 @Query("page") int page, @Query("page_size") int pageSize,
                                 Callback<NetMomentResponse> callback);

    /**
     * Adds review text to moment mid; Callback<Void> means no body is parsed from the reply.
     */
    @FormUrlEncoded
    @POST("/moment/review")
    void createReviewForMoment(@Header(AUTH) String uid, @Field("mid") int mid, @Field("review") String review,
                               Callback<Void> callback);

    /**
     * Votes on a moment; vote_type is passed through unchanged.
     */
    @FormUrlEncoded
    @POST("/moment/vote")
    void createVoteForMoment(@Header(AUTH) String uid, @Field("mid") int mid, @Field("vote_type") int voteType,
                             Callback<Void> callback);

    @FormUrlEncoded
    @POST("/media/vote")
    void createVoteForMedia(@Header(AUTH) String uid, @Field("media_id") int mediaId, @Field("vote_type") int voteType,
                            Callback<Void> callback);

    /**
     * media_ids is a single string field, so the caller must already have joined several ids into
     * it.
     */
    @FormUrlEncoded
    @POST("/media/delete")
    void delMedia(@Header(AUTH) String uid, @Field("media_ids") String mediaIds, Callback<Void> callback);

    /**
     * Deleting a moment is a POST to .../delete, with the circle slug in the path and the username
     * and mid in the form; the raw Response is handed back.
     */
    @FormUrlEncoded
    @POST("/circle/{slug}/moment/delete")
    void delMoment(@Header(AUTH) String uid, @Path("slug") String slug, @Field("username") String username,
                   @Field("mid") int mid, Callback<Response> callback);

    /**
     * Adds media to the tag of that name; media_ids is a single joined string.
     */
    @FormUrlEncoded
    @POST("/tag")
    void createOrUpdateTag(@Header(AUTH) String uid, @Field("name") String name, @Field("media_ids") String mediaIds,
                           Callback<Void> callback);

    /**
     * The counterpart of createOrUpdateTag, posting the same name and media_ids to the delete
     * path.
     */
    @FormUrlEncoded
    @POST("/tag/delete")
    void deleteOrUpdateTag(@Header(AUTH) String uid, @Field("name") String name, @Field("media_ids") String mediaIds,
                           Callback<Void> callback);

    /**
     * Renames the tag name to new_name.
     */
    @FormUrlEncoded
    @POST("/tag/rename")
    void updateTagName(@Header(AUTH) String token, @Field("name") String name, @Field("new_name") String newName,
                       Callback<Void> callback);

    @GET("/user/{username}/contact")
    void getContactByUsername(@Header(AUTH) String token, @Path("username") String username,
                              Callback<NetMyContactResponse> callback);

    /**
     * Deletes a contact by username.
     */
    @FormUrlEncoded
    @POST("/contact/delete")
    void delContact(@Header(AUTH) String uid, @Field("username") String username, Callback<Void> callback);

    @GET("/user/{username}/circle")
    void getGroupsByUser(@Header(AUTH) String token, @Path("username") String username, Callback<NetGroups> callback);

    @GET("/circle/{slug}/member")
    void getMembersByGroup(@Header(AUTH) String token, @Path("slug") String slug, Callback<NetMember> callback);

    /**
     * Adds a member: username is a form field and slug a path part, and the reply body is taken as
     * a String.
     */
    @FormUrlEncoded
    @POST("/circle/{slug}/member")
    void applyMemberToGroup(@Header(AUTH) String uid, @Field("username") String username, @Path("slug") String slug,
                            Callback<String> callback);

    @FormUrlEncoded
    @POST("/circle/{slug}/member/delete")
    void delMemberForGroup(@Header(AUTH) String uid, @Field("username") String username, @Path("slug") String slug,
                           Callback<String> callback);

    /**
     * Sends role_type for the username to the circle's manager path.
     */
    @FormUrlEncoded
    @POST("/circle/{slug}/manager")
    void operateManagerForGroup(@Header(AUTH) String token, @Field("username") String username,
                                @Path("slug") String slug, @Field("role_type") int roleType, Callback<String> callback);

    @GET("/user/message")
    void getApplyMessages(@Header(AUTH) String uid, Callback<NetApplyMessageData> callback);

    /**
     * Sends no Authorization header; only the phone number is posted.
     */
    @FormUrlEncoded
    @POST("/user/phone/checkcode")
    void getCheckCodeForBindAccount(@Field("phone_number") String phone, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/user/phone/verify")
    void verifyPhoneForAccount(@Field("phone_number") String phone, @Field("check_code") String code,
                               Callback<Response> callback);

    /**
     * Binds the phone using the check code, the email and the password in the form body.
     */
    @FormUrlEncoded
    @POST("/user/phone/bind")
    void bindPhoneAccount(@Field("phone_number") String phone, @Field("check_code") String code,
                          @Field("email") String email, @Field("passwd") String passwd, Callback<Response> callback);

    /**
     * Registers the frame by serial number, IMEI and MAC, without an Authorization header.
     */
    @FormUrlEncoded
    @POST("/device")
    void createDevice(@Field("sn") String sn, @Field("imei") String imei, @Field("mac") String mac,
                      Callback<Void> callback);

    /**
     * Registers the push user and channel ids together with the package name.
     */
    @FormUrlEncoded
    @POST("/baidu/push")
    void bindPushSSY(@Header(AUTH) String uid, @Field("push_user_id") String pushUserId,
                     @Field("push_channel_id") String pushChannelId, @Field("package") String pkg,
                     Callback<Response> callback);

    @GET("/user/voip")
    void voip(@Header(AUTH) String token, Callback<VoipResponse> callback);

    /**
     * Posts one analytics string under the slug path part.
     */
    @FormUrlEncoded
    @POST("/analytics/{slug}")
    void sendAnalytics(@Header(AUTH) String token, @Path("slug") String slug, @Field("analytics") String analytics,
                       Callback<Void> callback);

    @GET("/business/ad")
    void getBusinessAd(@Header(AUTH) String token, @Query("channel_id") String channelId, @Query("style") String style,
                       Callback<BusinessAdResponse> callback);

    @GET("/business/music")
    void getBusinessMusic(@Header(AUTH) String token, @Query("page_size") int pageSize, @Query("page") int page,
                          Callback<BusinessMusicResponse> callback);

    @GET("/qiniu/token")
    void getQNUploadToken(@Header(AUTH) String token, Callback<NetQNTokenResponse> callback);

    /**
     * Overloads the GET above on the same path: this POST also sends callback_url and
     * callback_body.
     */
    @FormUrlEncoded
    @POST("/qiniu/token")
    void getQNUploadToken(@Header(AUTH) String token, @Field("callback_url") String callbackUrl,
                          @Field("callback_body") String callbackBody, Callback<NetQNTokenResponse> callback);
}
