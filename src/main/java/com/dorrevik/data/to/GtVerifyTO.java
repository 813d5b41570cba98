package com.dorrevik.data.to;

/**
 * The Geetest challenge the server issues; newCaptcha 1 means the new captcha protocol.
 */
public class GtVerifyTO {
    private String gt;
    private String challenge;
    private int newCaptcha;

    public String getGt() {
        return gt;
    }

    public String getChallenge() {
        return challenge;
    }

    public int getNewCaptcha() {
        return newCaptcha;
    }
}
