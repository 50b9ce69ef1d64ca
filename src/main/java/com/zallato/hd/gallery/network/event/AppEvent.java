/*
 * Groups many small carrier classes, each a public static nested type that only stores its
 * constructor arguments and returns them through getters or public fields; none has any logic
 * beyond that. The "Suc" classes carry a server result, and most "Fail" classes carry the request
 * arguments instead of a result. Classes that extend BaseEvent inherit the protected mReqClass and
 * getReqClass(), but only three constructors here assign mReqClass, so getReqClass() returns null
 * for every other subclass. Several classes do not extend BaseEvent at all and have no
 * getReqClass().
 */
package com.zallato.hd.gallery.network.event;

import android.net.Uri;

import com.zallato.hd.gallery.entity.Author;
import com.zallato.hd.gallery.entity.Command;
import com.zallato.hd.gallery.entity.CommandResp;
import com.zallato.hd.gallery.entity.Group;
import com.zallato.hd.gallery.entity.Icon;
import com.zallato.hd.gallery.entity.NetApplyMessage;
import com.zallato.hd.gallery.entity.PhoneStatus;
import com.zallato.hd.gallery.entity.PreUploadInfo;
import com.zallato.hd.gallery.entity.Token;
import com.zallato.hd.gallery.entity.UploadInfo;
import com.zallato.hd.gallery.entity.UploadStatusInfo;
import com.zallato.hd.gallery.entity.UserPrivacy;
import com.zallato.hd.gallery.entity.Voip;
import com.zallato.hd.gallery.entity.net.BusinessAd;
import com.zallato.hd.gallery.entity.net.BusinessMusic;
import com.zallato.hd.gallery.entity.net.NetGroups;
import com.zallato.hd.gallery.entity.net.NetMember;
import com.zallato.hd.gallery.entity.net.NetMoment;
import com.zallato.hd.gallery.entity.net.NetMyContact;
import com.zallato.hd.gallery.entity.net.NetMyDevice;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.entity.net.NetStatus;

import retrofit.RetrofitError;

/**
 * Has no fields or methods of its own and is never instantiated here; it only namespaces the
 * nested types, which are static, so callers build them as AppEvent.Name without an enclosing
 * instance.
 */
public class AppEvent {

    /**
     * Carries no payload, so its type alone is the signal; getReqClass() returns null because
     * nothing assigns mReqClass.
     */
    public static class GroupCreatedEvent extends BaseEvent {

    }

    public static class ContactAddedEvent extends BaseEvent {
    }

    public static class MessageEvent extends BaseEvent {
        /**
         * Stored as given, with no null or empty check, so getMessage() returns exactly what the
         * constructor received.
         */
        private String mMessage;

        public MessageEvent(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    public static class SucGetContactByUsernameEvent extends BaseEvent {
        private NetMyContact contacts;

        /**
         * Assigning reqClass to the inherited mReqClass makes getReqClass() return it.
         * SucGetContactsByTypeEvent below holds the same NetMyContact payload but never sets
         * mReqClass, so its getReqClass() is null.
         */
        public SucGetContactByUsernameEvent(Class reqClass, NetMyContact contacts) {
            this.contacts = contacts;
            this.mReqClass = reqClass;
        }

        public NetMyContact getContacts() {
            return contacts;
        }
    }

    /**
     * Carries nothing, not even the requesting class, so a receiver cannot tell from the event
     * which lookup failed.
     */
    public static class FailGetContactByUsernameEvent extends BaseEvent {
    }

    public static class SucGetContactsByTypeEvent extends BaseEvent {
        private NetMyContact contacts;

        public SucGetContactsByTypeEvent(NetMyContact contacts) {
            this.contacts = contacts;
        }

        public NetMyContact getContacts() {
            return contacts;
        }
    }

    public static class SucUploadMomentEvent extends BaseEvent {
        private NetPushMoment moment;

        public SucUploadMomentEvent(NetPushMoment moment) {
            this.moment = moment;
        }

        public NetPushMoment getMoment() {
            return moment;
        }
    }

    public static class SucUploadFileEvent extends BaseEvent {
        private String fileKey;
        private UploadInfo mUploadInfo;

        /**
         * Both values are stored separately and returned unchanged; neither is checked against the
         * other.
         */
        public SucUploadFileEvent(String fileKey, UploadInfo uploadInfo) {
            this.fileKey = fileKey;
            mUploadInfo = uploadInfo;
        }

        public String getFileKey() {
            return fileKey;
        }

        public UploadInfo getUploadInfo() {
            return mUploadInfo;
        }
    }

    public static class UploadPhotoProgressEvent extends BaseEvent {
        private UploadStatusInfo mUploadStatusInfo;
        public UploadPhotoProgressEvent(UploadStatusInfo uploadStatusInfo) {
            mUploadStatusInfo = uploadStatusInfo;
        }

        /**
         * Despite the shared getter name with SucUploadFileEvent, this returns an
         * UploadStatusInfo, not an UploadInfo.
         */
        public UploadStatusInfo getUploadInfo() {
            return mUploadStatusInfo;
        }
    }

    public static class NetStatusEvent extends BaseEvent{
        private NetStatus netStatus;
        /**
         * Separate from the inherited mReqClass. The constructor fills only this field, so
         * getRequestClass() returns the argument while getReqClass() still returns null.
         */
        private Class mRequestClass;

        public NetStatusEvent(NetStatus netStatus, Class requestClass) {
            this.netStatus = netStatus;
            mRequestClass = requestClass;
        }

        public NetStatus getNetStatus() {
            return netStatus;
        }

        public Class getRequestClass() {
            return mRequestClass;
        }
    }


    public static class SucVoipUserEvent extends BaseEvent{
        private Voip voip;

        public SucVoipUserEvent(Voip voip) {
            this.voip = voip;
        }

        public Voip getVoip() {
            return voip;
        }
    }

    public static class SucLoginUserEvent extends BaseEvent{
        private Author author;

        public SucLoginUserEvent(Author author) {
            this.author = author;
        }

        public Author getAuthor() {
            return author;
        }
    }

    public static class SucUpdateNicknameEvent extends BaseEvent{
        private String nickname;

        public SucUpdateNicknameEvent(String nickname) {
            this.nickname = nickname;
        }

        public String getNickname() {
            return nickname;
        }
    }

    public static class SucCreateReviewForMomentEvent extends BaseEvent{
        /**
         * Success and failure for a review have identical shapes, with public mutable fields and
         * no getters. The failure variant echoes the moment id and the review text rather than
         * carrying an error.
         */
        public int momentId;
        public String review;

        public SucCreateReviewForMomentEvent(int momentId, String review){
            this.momentId = momentId;
            this.review = review;
        }
    }

    public static class FailCreateReviewForMomentEvent extends BaseEvent{
        public int momentId;
        public String review;

        public FailCreateReviewForMomentEvent(int momentId, String review){
            this.momentId = momentId;
            this.review = review;
        }
    }

    public static class SucCreateVoteForMoment extends BaseEvent{
        /**
         * Unlike most classes here, the vote classes lack an "Event" suffix. The success and
         * failure variants hold the same two ints copied from the constructor.
         */
        public int momentId;
        public int voteType;

        public SucCreateVoteForMoment(int momentId, int voteType){
            this.momentId = momentId;
            this.voteType = voteType;
        }
    }

    public static class FailCreateVoteForMoment extends BaseEvent{
        public int momentId;
        public int voteType;

        public FailCreateVoteForMoment(int momentId, int voteType){
            this.momentId = momentId;
            this.voteType = voteType;
        }
    }

    public static class SucCreateVoteForMedia extends BaseEvent{
        /**
         * Adds mediaId to the moment vote shape; all three ints are public and are set only by the
         * constructor.
         */
        public int momentId;
        public int mediaId;
        public int voteType;

        public SucCreateVoteForMedia(int momentId, int mediaId, int voteType){
            this.momentId = momentId;
            this.mediaId = mediaId;
            this.voteType = voteType;
        }
    }

    public static class FailCreateVoteForMedia extends BaseEvent{
        public int momentId;
        public int mediaId;
        public int voteType;

        public FailCreateVoteForMedia(int momentId, int mediaId, int voteType){
            this.momentId = momentId;
            this.mediaId = mediaId;
            this.voteType = voteType;
        }
    }

    public static class GetMemberByGroupEvent extends BaseEvent{
        private NetMember netMember;

        public GetMemberByGroupEvent(NetMember netMember) {
            this.netMember = netMember;
        }

        public NetMember getNetMember() {
            return netMember;
        }
    }

    public static class SucApplyMemberToGroupEvent extends BaseEvent{

    }

    public static class SucDelMemberForGroupEvent extends BaseEvent{

    }

    public static class SucOperateManagerForGroupEvent extends BaseEvent{
        /**
         * Kept under a snake_case name but exposed through getRoleType(); the int is not
         * range-checked.
         */
        private int role_type;

        public SucOperateManagerForGroupEvent(int role_type) {
            this.role_type = role_type;
        }

        public int getRoleType() {
            return role_type;
        }
    }

    public static class SucGetGroupsByUserEvent extends BaseEvent{
        private NetGroups groups;

        public SucGetGroupsByUserEvent(NetGroups groups) {
            this.groups = groups;
        }

        public NetGroups getGroups() {
            return groups;
        }
    }

    public static class SucGetMomentByDevice extends BaseEvent {
        private NetMoment moment;

        public SucGetMomentByDevice(NetMoment moment) {
            this.moment = moment;
        }

        public NetMoment getMoment() {
            return moment;
        }
    }

    public static class FailGetMomentByDevice extends BaseEvent {
        /**
         * The only data kept from the failed request is the page number; any other request
         * parameters are not carried.
         */
        public int page;

        public FailGetMomentByDevice(int page) {
            this.page = page;
        }
    }

    public static class SucSyncMomentByDevice extends BaseEvent {
        public NetMoment moment;
        /**
         * The notice flag appears in both the success and the failure sync events, so it survives
         * either outcome.
         */
        public boolean notice;

        public SucSyncMomentByDevice(NetMoment moment, boolean notice) {
            this.moment = moment;
            this.notice = notice;
        }
    }

    public static class FailSyncMomentByDevice extends BaseEvent {
        /**
         * Echoes all five arguments of the failed sync request (timestamp, page size, page, sort
         * direction and notice flag), so the same values can be read back after the failure.
         */
        public long tstp;
        public int page_size;
        public int page;
        public boolean asc;
        public boolean notice;

        public FailSyncMomentByDevice(long tstp, int page_size, int page, boolean asc, boolean notice) {
            this.tstp = tstp;
            this.page_size = page_size;
            this.page = page;
            this.asc = asc;
            this.notice = notice;
        }
    }

    public static class SucGetMomentByUsername extends BaseEvent {
        private NetMoment moment;

        /**
         * Like the by-username contact event, this sets mReqClass; the by-group and user-and-group
         * moment events below leave it null.
         */
        public SucGetMomentByUsername(Class reqClass, NetMoment moment) {
            this.moment = moment;
            this.mReqClass = reqClass;
        }

        public NetMoment getMoment() {
            return moment;
        }
    }

    public static class SucGetMomentByUserAndGroup extends BaseEvent {
        private NetMoment moment;

        public SucGetMomentByUserAndGroup(NetMoment moment) {
            this.moment = moment;
        }

        public NetMoment getMoment() {
            return moment;
        }
    }

    public static class SucGetMomentByGroup extends BaseEvent {
        private NetMoment moment;

        public SucGetMomentByGroup(NetMoment moment) {
            this.moment = moment;
        }

        public NetMoment getMoment() {
            return moment;
        }
    }

    public static class SucDelContactEvent extends BaseEvent {
        public int type;
        public String username;

        /**
         * The parameter requestType is stored in the field named type, so receivers read it as
         * event.type.
         */
        public SucDelContactEvent(int requestType, String username) {
            this.type = requestType;
            this.username = username;
        }
    }

    public static class FailDelContactEvent extends BaseEvent {
        public int type;
        public String username;

        /**
         * Same shape as SucDelContactEvent, and it carries no error detail, only the delete
         * request's type and username.
         */
        public FailDelContactEvent(int requestType, String username) {
            this.type = requestType;
            this.username = username;
        }
    }


    public static class SucFinishAppInitEvent extends BaseEvent {
    }

    public static class SucCreateDeviceEvent extends BaseEvent {
    }

    /**
     * Extends BaseEvent, whereas the left-button counterpart below does not, so only this one has
     * getReqClass() (which returns null).
     */
    public static class OnclickActionbarRightButtonEvent extends BaseEvent{
        private int mode;

        public OnclickActionbarRightButtonEvent(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }

    /**
     * A plain class with no superclass other than Object; it carries the mode int and nothing
     * else.
     */
    public static class OnclickActionbarLeftButtonEvent {
        private int mode;

        public OnclickActionbarLeftButtonEvent(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }

    /**
     * Pairs a Group with the checkbox state at construction time; neither value can change
     * afterwards because there are no setters.
     */
    public static class OnclickGroupItemCheckbox{

        private Group mGroup;
        private boolean isChecked;

        public OnclickGroupItemCheckbox(Group group, boolean isChecked) {
            mGroup = group;
            this.isChecked = isChecked;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public Group getGroup() {
            return mGroup;
        }
    }
    public static class OnclickAuthorItemCheckbox{

        private Author mAuthor;
        private boolean isChecked;

        /**
         * The Author parameter is named user but is stored as mAuthor and returned by getAuthor().
         */
        public OnclickAuthorItemCheckbox(Author user, boolean isChecked) {

            mAuthor = user;
            this.isChecked = isChecked;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public Author getAuthor() {
            return mAuthor;
        }
    }

    /**
     * cls becomes mReqClass. The type argument is stored as mType and read back through getType().
     */
    public static class SucApplyUserToFriendEvent extends BaseEvent{
        private int mType;
        public SucApplyUserToFriendEvent(Class cls, int type) {
            mType = type;
            this.mReqClass = cls;
        }
        public int getType(){
            return mType;
        }
    }

    public static class SucAcceptUserToFriendEvent extends BaseEvent{

    }

    public static class ApplyUserToFriendRequestEvent extends BaseEvent{

    }

    public static class SucBindPhoneAccountEvent extends BaseEvent{

    }
    public static class SucVerifyPhoneForAccountEvent extends BaseEvent{

    }
    /**
     * This and the next three empty classes do not extend BaseEvent, unlike the phone bind and
     * verify events just above.
     */
    public static class SucBindEmailAccountEvent{

    }
    public static class SucVerifyEmailForAccountEvent{

    }
    public static class SucDelMediaEvent{
    }
    public static class FailDelMediaEvent{

    }
    public static class SucDelMomentEvent extends BaseEvent{
    }
    /*
    * 在上报朋友圈等界面，删除图片事件
    * */
    public static class DelPicWhenMomentEditEvent extends BaseEvent{
        /**
         * Holds the Icon given to the constructor; the class adds no other state beyond
         * BaseEvent's null mReqClass.
         */
        private Icon mIconInfo;

        public DelPicWhenMomentEditEvent(Icon iconInfo) {
            mIconInfo = iconInfo;
        }

        public Icon getIconInfo() {
            return mIconInfo;
        }
    }

    public static class PreTakePhotoUriEvent extends BaseEvent {
        /**
         * The Uri is stored as given and returned by getTakePhotoUri(); no validation is done
         * here.
         */
        private Uri takePhotoUri;

        public PreTakePhotoUriEvent(Uri uri) {
            takePhotoUri = uri;
        }

        public Uri getTakePhotoUri(){
            return takePhotoUri;
        }

    }

    public static class SucUpdateProfileEvent extends BaseEvent {
        /**
         * The constructor's filePath is kept as headFilePath and returned unchanged by
         * getHeadFilePath().
         */
        private String headFilePath;

        public SucUpdateProfileEvent(String filePath) {
            headFilePath = filePath;
        }

        public String getHeadFilePath(){
            return headFilePath;
        }
    }

    public static class SucLostEmailAccountEvent {

    }
    public static class SucLostPhoneAccountEvent {

    }

    public static class SucChangeAccPwdEvent{

    }

    public static class SucGetApplyMessagesEvent {
        /**
         * The array reference is stored, not copied, so getMessages() returns the caller's array
         * and any change to its elements is seen by every holder.
         */
        private NetApplyMessage[] messages;
        public SucGetApplyMessagesEvent(NetApplyMessage[] messages) {
            this.messages = messages;
        }

        public NetApplyMessage[] getMessages() {
            return messages;
        }
    }

    public static class FailGetMomentByIdEvent{
        private int momentId;
        /**
         * Carries the RetrofitError from the failed call together with the moment id, unlike most
         * failure classes here, which carry only request arguments.
         */
        private RetrofitError retrofitError;

        public FailGetMomentByIdEvent(int momentId, RetrofitError retrofitError) {
            this.momentId = momentId;
            this.retrofitError = retrofitError;
        }

        public int getMomentId() {
            return momentId;
        }

        public RetrofitError getRetrofitError() {
            return retrofitError;
        }
    }

    public static class SucGetMomentByIdEvent{
        private int momentId;
        private NetPushMoment moment;
        /**
         * Stored and returned as given; no unit or conversion is applied in this class.
         */
        private long duration;

        public SucGetMomentByIdEvent(int momentId, NetPushMoment moment, long duration) {
            this.momentId = momentId;
            this.moment = moment;
            this.duration = duration;
        }

        public int getMomentId() {
            return momentId;
        }

        public NetPushMoment getMoment() {
            return moment;
        }

        public long getDuration() {
            return duration;
        }

    }

    public static class OnclickApplyButtonEvent{
        /**
         * Public field with no getter, so receivers read mUser directly.
         */
        public Author mUser;

        public OnclickApplyButtonEvent(Author user) {
            mUser = user;
        }
    }
    public static class SucUpdateDeviceNicknameEvent{
    }
    public static class SucAddUserToFriend{

    }

    public static class SucGetPhoneStatusEvent{
        /**
         * Like the apply messages array, this reference is shared with the caller rather than
         * copied.
         */
        private PhoneStatus[] mPhoneStatus;

        public SucGetPhoneStatusEvent(PhoneStatus[] phoneStatus) {
            mPhoneStatus = phoneStatus;
        }

        public PhoneStatus[] getPhoneStatus() {
            return mPhoneStatus;
        }
    }

    public static class UpdatePhotoListEvent extends BaseEvent {
        public boolean editMode;
        public int position;
        public String username;
        public Type type;
        /**
         * Nested inside the event, so it is referenced as UpdatePhotoListEvent.Type; the three
         * constants are the only values type can hold apart from null.
         */
        public enum Type {
            ALL,
            BUDDY,
            PHOTO
        }
        /**
         * All four fields are public and mutable after construction; position and username are not
         * checked.
         */
        public UpdatePhotoListEvent(boolean editMode, int position, String username, Type type) {
            this.editMode = editMode;
            this.position = position;
            this.username = username;
            this.type = type;
        }
    }


    public static class UpdateBuddyListEvent extends BaseEvent {
    }

    public static class UpdateDeleteButtonEvent extends BaseEvent {
        /**
         * A single public flag, set once by the constructor.
         */
        public boolean deleteFocus;
        public UpdateDeleteButtonEvent(boolean deleteFocus) {
            this.deleteFocus = deleteFocus;
        }
    }

    public static class SucCreateOrUpdateTagEvent extends BaseEvent {
    }

    public static class FailCreateOrUpdateTagEvent extends BaseEvent {
        public String tagName;
        /**
         * Media ids travel as one String, and this class does not parse or split it.
         */
        public String mediaIds;
        public FailCreateOrUpdateTagEvent(String tagName, String mediaIds) {
            this.tagName = tagName;
            this.mediaIds = mediaIds;
        }
    }

    public static class SucDeleteOrUpdateTagEvent extends BaseEvent {
    }

    public static class FailDeleteOrUpdateTagEvent extends BaseEvent {
        /**
         * Same shape as the create-or-update failure: the tag name and the media id string are
         * echoed back as given.
         */
        public String tagName;
        public String mediaIds;
        public FailDeleteOrUpdateTagEvent(String tagName, String mediaIds) {
            this.tagName = tagName;
            this.mediaIds = mediaIds;
        }
    }

    public static class SucUpdateTagNameEvent extends BaseEvent {
    }

    public static class FailUpdateTagNameEvent extends BaseEvent {
        public String tagName;
        /**
         * Keeps both the current and the requested tag name, so both are available after a failed
         * rename.
         */
        public String newName;
        public FailUpdateTagNameEvent(String tagName, String newName) {
            this.tagName = tagName;
            this.newName = newName;
        }
    }

    public static class SucGetBusinessAdEvent extends BaseEvent {
        public BusinessAd[] ad;
        public SucGetBusinessAdEvent(BusinessAd[] ad) {
            this.ad = ad;
        }
    }

    public static class FailGetBusinessAdEvent extends BaseEvent {
        /**
         * Echoes the channel and style strings of the failed ad request; snake_case public fields,
         * no getters.
         */
        public String channel_id;
        public String style;
        public FailGetBusinessAdEvent(String channel_id, String style) {
            this.channel_id = channel_id;
            this.style = style;
        }
    }

    public static class SucGetBusinessMusicEvent extends BaseEvent {
        public BusinessMusic[] music;
        public SucGetBusinessMusicEvent(BusinessMusic[] music) {
            this.music = music;
        }
    }

    public static class FailGetBusinessMusicEvent extends BaseEvent {
        public int page;
        public int page_size;
        /**
         * The parameter order (page_size, page) is the reverse of the field declaration order. For
         * example, new FailGetBusinessMusicEvent(20, 3) yields page_size 20 and page 3, so callers
         * must pass the size first.
         */
        public FailGetBusinessMusicEvent(int page_size, int page) {
            this.page = page;
            this.page_size = page_size;
        }
    }


    public static class SucGetOauth2TokenEvent{
        /**
         * Final, so the token reference cannot be replaced after construction, though the Token
         * object itself is not protected here.
         */
        private final Token mToken;

        public SucGetOauth2TokenEvent(Token token) {
            mToken = token;
        }

        public Token getToken(){
            return mToken;
        }

    }

    public static class SucGetDevicesByUser{
        /**
         * Holds the NetMyDevice result as given; this class does not extend BaseEvent, so it has
         * no request class.
         */
        private NetMyDevice mDevices;

        public SucGetDevicesByUser(NetMyDevice netMyDevice) {
            mDevices = netMyDevice;
        }

        public NetMyDevice getDevices() {
            return mDevices;
        }
    }

    public static class UploadPhotoRetryEvent{

    }

    public static class UploadPhotoPrepareEvent{
        /**
         * Final, like the token above; getUploadInfo() again returns an UploadStatusInfo under
         * that name.
         */
        private final UploadStatusInfo mUploadStatusInfo;

        public UploadPhotoPrepareEvent(UploadStatusInfo uploadStatusInfo) {
            mUploadStatusInfo = uploadStatusInfo;
        }

        public UploadStatusInfo getUploadInfo(){
            return mUploadStatusInfo;
        }
    }

    public static class SucUpdateContactPrivacyEvent{
        /**
         * Public and also exposed through getUpdateType(), so it can be read or overwritten
         * directly.
         */
        public int mUpdateType;
        private int mSight;
        private int mInSight;
        private String mAlias;

        /**
         * This constructor leaves mAlias null. For example, (1, 2, 3) gives update type 1, sight
         * 2, in-sight 3 and getAlias() null.
         */
        public SucUpdateContactPrivacyEvent(int updateType, int sight, int inSight) {
            mUpdateType = updateType;
            mSight = sight;
            mInSight = inSight;
        }

        /**
         * This constructor leaves mSight and mInSight at their int default of 0. A receiver should
         * check getUpdateType() to know which getters carry real values.
         */
        public SucUpdateContactPrivacyEvent(int updateType, String alias) {
            mUpdateType = updateType;
            mAlias = alias;
        }

        public int getUpdateType(){
            return mUpdateType;
        }

        public int getSight() {
            return mSight;
        }

        public int getInSight() {
            return mInSight;
        }

        public String getAlias() {
            return mAlias;
        }
    }

    public static class SucGetContactPrivacyByUsernameEvent{
        /**
         * Stores the UserPrivacy reference as given; getPrivacy() returns that same object.
         */
        private UserPrivacy mPrivacy;

        public SucGetContactPrivacyByUsernameEvent(UserPrivacy privacy) {
            mPrivacy = privacy;
        }

        public UserPrivacy getPrivacy() {
            return mPrivacy;
        }
    }

    /**
     * 上传文件到七牛异常
     */
    public static class FailNetUploadPhotoEvent{
        /**
         * Private with a getter, while mPreUploadInfo beside it is public with no getter; both are
         * set only by the constructor.
         */
        private UploadStatusInfo mUploadStatusInfo;
        public PreUploadInfo mPreUploadInfo;

        public FailNetUploadPhotoEvent( UploadStatusInfo uploadStatusInfo, PreUploadInfo preUploadInfo) {
            mUploadStatusInfo = uploadStatusInfo;
            mPreUploadInfo = preUploadInfo;
        }

        public UploadStatusInfo getUploadInfo(){
            return mUploadStatusInfo;
        }
    }

    public static class SucGetQNUploadTokenEvent{
        /**
         * Stores the PreUploadInfo reference as given; getPreUploadInfo() returns that same
         * object.
         */
        private PreUploadInfo mPreUploadInfo;
        public SucGetQNUploadTokenEvent(PreUploadInfo preUploadInfo) {
            mPreUploadInfo = preUploadInfo;
        }

        public PreUploadInfo getPreUploadInfo(){
            return mPreUploadInfo;
        }
    }

    /**
     * 获取七牛上传凭证失败
     */
    public static class FailGetQNUploadTokenEvent{
        /**
         * All three values are public. The callback URL and body string are kept as plain strings
         * next to the UploadInfo, and nothing here builds or checks them.
         */
        public String callbackUrl;
        public String bodyStr;
        public UploadInfo mUploadInfo;
        public FailGetQNUploadTokenEvent(String callbackUrl, String bodyStr, UploadInfo uploadInfo) {
            this.callbackUrl = callbackUrl;
            this.bodyStr = bodyStr;
            mUploadInfo = uploadInfo;
        }
    }




    public static class SucBindDeviceEvent{
    }

    /**
     * command req result handler
     */
    public static class SucGetCommandResponseEvent{
        /**
         * Holds the CommandResp reference unchanged; this class adds no request class or status of
         * its own.
         */
        private CommandResp mCommandResp;

        public SucGetCommandResponseEvent(CommandResp commandResp) {
            mCommandResp = commandResp;
        }

        public CommandResp getCommandResp() {
            return mCommandResp;
        }
    }

    public static class SucSSRCRequestEvent{
        /**
         * Stores the Command as given; like the other classes near the end of this file, it does
         * not extend BaseEvent.
         */
        private Command mCommand;

        public SucSSRCRequestEvent(Command command) {
            mCommand = command;
        }

        public Command getCommand() {
            return mCommand;
        }
    }
}
