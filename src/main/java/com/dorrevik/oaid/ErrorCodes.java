package com.dorrevik.oaid;

// Numeric result codes
final class ErrorCodes {
    /**
     * Seven consecutive values, 1008610 to 1008616: those OaidFacade reports are named for what
     * they mean, the others after their value.
     */
    public static final int CODE_OK = 1008610;
    public static final int CODE_1008611 = 1008611;
    public static final int CODE_DEVICE_NOT_SUPPORTED = 1008612;
    public static final int CODE_1008613 = 1008613;
    public static final int CODE_1008614 = 1008614;
    public static final int CODE_1008615 = 1008615;
    public static final int CODE_CERT_INVALID = 1008616;

}
