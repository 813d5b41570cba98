package com.dorrevik.data.to;

/**
 * The remark and last login time kept for one account of an app.
 */
public class AccountRemarkTO {
    private long appId;
    private long userId;
    private String remark;
    private String lastLoginTime;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
