package com.dorrevik.oaid;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

/**
 * The OAID module's start. getOaid checks the OAID cert with the server, keeps a cert it returns,
 * then reads the OAID from the game's provider and reports once: the result, or after 3 s a
 * timeout.
 */
public final class OaidFacade {

    public static void getOaid(final Context context, final OaidProvider provider, OaidResultListener listener) {
        final TimeoutOaidCallback callback = new TimeoutOaidCallback(listener);
        TimeoutScheduler.schedule(callback);
        RequestData request = OaidCertRequest.buildCertRequest(context);
        HttpFacade.instance().post(request.url, null, request.params,
                new JsonCallback<ApiResponse<CertInfo>>(new TypeToken<ApiResponse<CertInfo>>() {
                }.getType()) {
                    @Override
                    public void onParsed(ApiResponse<CertInfo> response) {
                        CertInfo cert = response == null ? null : response.getData();
                        if (cert != null) {
                            // The new expiry date is what the next request sends as expireDate.
                            if (cert.newExpireDate != null) {
                                cert.expireDate = String.valueOf(cert.newExpireDate);
                            }
                            CertInfoStore.write(context, cert);
                        }
                        report(context, provider, callback);
                    }

                    @Override
                    public void onFailure() {
                        report(context, provider, callback);
                    }
                });
    }

    /** Reports from the stored cert, so a failed or empty answer falls back to it. */
    private static void report(Context context, OaidProvider provider, OaidResultListener callback) {
        CertInfo cert = CertInfoStore.read(context);
        if (cert == null) {
            callback.onResult(ErrorCodes.CODE_CERT_INVALID, "cert invalid", null, null, null);
        } else if (!provider.isSupported()) {
            callback.onResult(ErrorCodes.CODE_DEVICE_NOT_SUPPORTED, "device not supported", null, null, null);
        } else {
            callback.onResult(ErrorCodes.CODE_OK, "ok", String.valueOf(provider.isLimitTracking()),
                    cert.expireDate, cert.oaidVersion + ":" + provider.getOaid());
        }
    }
}
