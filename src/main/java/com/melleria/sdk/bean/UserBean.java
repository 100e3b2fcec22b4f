/*
 * Holds one account as string fields plus abTest, an untyped Object. UserManager stores it on the
 * device as JSON through GsonUtil and reads it back, for the guest account and for auto login.
 * CommonFilter removes the key "userpwd" from the login callback JSON, and that key matches a
 * field name here.
 */
package com.melleria.sdk.bean;

/**
 * A user account: what the login server answered and what this device keeps.
 */
public class UserBean {

    /**
     * userId decides login: UserManager.isUserLogin is true only when the current account's userId
     * is not blank. GoogleLoginPlugin sends it as sid when binding.
     */
    private String userId;
    /**
     * userName and username are two separate fields that differ only in case; each has its own
     * getter and setter, and neither copies the other.
     */
    private String userName;
    private String username;
    /**
     * Password field; CommonFilter strips the JSON key of this name before the login callback
     * reaches the game.
     */
    private String userpwd;
    /**
     * UserManager.getLoginToken returns this for the logged-in account; for the empty account that
     * getLoginUser gives when nobody is logged in, it is null.
     */
    private String token;
    /**
     * game and channelNo are filled by UserManager.createRegisterInfo from ConfigService's game
     * info when a new guest registers.
     */
    private String game;
    private String channelNo;
    private String status;
    private String bind;
    private String timestamp;
    private String age;
    private String cmtBirth;
    private String priority;
    private String thirdImageUrl;
    private String memo;
    private String nickName;
    /**
     * isGuest is a string, not a boolean, so any check on it compares text.
     */
    private String isGuest;
    private String channelType;
    private String area;
    private String key;
    private String cid;
    /**
     * abTest is an Object with a setter but no getter, so its shape is whatever was set into it.
     */
    private Object abTest;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserpwd() {
        return userpwd;
    }

    public void setUserpwd(String userpwd) {
        this.userpwd = userpwd;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getGame() {
        return game;
    }

    public void setGame(String game) {
        this.game = game;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBind() {
        return bind;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getCmtBirth() {
        return cmtBirth;
    }

    public void setCmtBirth(String cmtBirth) {
        this.cmtBirth = cmtBirth;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getThirdImageUrl() {
        return thirdImageUrl;
    }

    public void setThirdImageUrl(String thirdImageUrl) {
        this.thirdImageUrl = thirdImageUrl;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getIsGuest() {
        return isGuest;
    }

    public void setIsGuest(String isGuest) {
        this.isGuest = isGuest;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setAbTest(Object abTest) {
        this.abTest = abTest;
    }
}
