/*
 * Exposes whether an OAID is available on the device, its value, and the limit-tracking flag.
 */
package com.dorrevik.oaid;

public interface OaidProvider {

    boolean isSupported();

    String getOaid();

    boolean isLimitTracking();
}
