/*
 * Holds the three Geetest values that buildRemarkEditParams copies into the geetest_challenge,
 * geetest_validate and geetest_seccode fields; it sends them only when it is given a non-null
 * object.
 */
package com.dorrevik.data.to;

/**
 * The Geetest result sent back with a resubmitted request.
 */
public class GtSecondVerifyTO {
    private String challenge;
    private String validate;
    private String seccode;

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public String getSeccode() {
        return seccode;
    }

    public void setSeccode(String seccode) {
        this.seccode = seccode;
    }
}
