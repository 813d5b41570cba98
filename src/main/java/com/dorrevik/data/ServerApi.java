package com.dorrevik.data;

import android.net.Uri;

import com.dorrevik.data.to.GtSecondVerifyTO;
import com.dorrevik.impl.Dorrevik;

import java.util.HashMap;

/**
 * Addresses and form fields of the account requests.
 */
public final class ServerApi {
    public static Uri getRemarkEditUri() {
        return Uri.parse(ApiUrls.server() + "api/account/remark");
    }

    /**
     * The remark of an account of this app, with the captcha typed (empty when none) and the
     * Geetest result when a second verification was passed.
     */
    public static HashMap<String, String> buildRemarkEditParams(long accountId, String remark, String captcha,
                                                                GtSecondVerifyTO gt) {
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", Dorrevik.getAppId());
        params.put("user_id", String.valueOf(accountId));
        params.put("remark", remark);
        params.put("captcha", captcha == null ? "" : captcha);
        if (gt != null) {
            params.put("geetest_challenge", gt.getChallenge());
            params.put("geetest_validate", gt.getValidate());
            params.put("geetest_seccode", gt.getSeccode());
        }
        return params;
    }
}
