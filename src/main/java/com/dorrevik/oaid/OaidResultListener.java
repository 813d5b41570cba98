/*
 * Receives one OAID lookup result: a status code, a verdict text, the limit-tracking flag, the
 * expiry date and the OAID.
 */
package com.dorrevik.oaid;

public interface OaidResultListener {

    void onResult(int res, String verdict, String limitTracking, String expireDate, String oaid);
}
