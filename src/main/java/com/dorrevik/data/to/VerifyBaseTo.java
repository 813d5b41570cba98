package com.dorrevik.data.to;

/**
 * An answer that may ask for a verification first: 2001 with a verify type (1 captcha, 2 Geetest),
 * 2056 with an action-verify page.
 */
public class VerifyBaseTo extends BaseTO {
    private int verifyType;
    private GtVerifyTO gtVerify;
    private String verifyUrl;
    private String verifyTitle;
    private String verifyTip;
    private int verifyMode;

    public int getVerifyType() {
        return verifyType;
    }

    public GtVerifyTO getGtVerify() {
        return gtVerify;
    }

    public String getVerifyUrl() {
        return verifyUrl;
    }

    public String getVerifyTitle() {
        return verifyTitle;
    }

    public String getVerifyTip() {
        return verifyTip;
    }

    public int getVerifyMode() {
        return verifyMode;
    }
}
