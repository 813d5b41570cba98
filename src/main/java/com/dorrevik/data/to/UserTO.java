/*
 * Plain holder of an account. DatabaseUtil.getUsers fills the id, uid, nickname, avatar URL and
 * token from the users table, and LoginFragment saves one as the current user in the SDK's
 * preferences.
 */
package com.dorrevik.data.to;

/**
 * A logged-in or saved account.
 */
public class UserTO {
    private long userId;
    private String uid;
    private String nickName;
    private String avatarUrl;
    private String token;
    /**
     * There is no setter for this field, so accounts built by getUsers always leave it null.
     */
    private CloseTestTO closeTest;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public CloseTestTO getCloseTest() {
        return closeTest;
    }
}
