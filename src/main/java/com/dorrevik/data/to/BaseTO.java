package com.dorrevik.data.to;

/**
 * The server's answer envelope: a result code (2000 is success) and a message.
 */
public class BaseTO {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
