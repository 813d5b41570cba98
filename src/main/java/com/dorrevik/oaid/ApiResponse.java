/*
 * Gson target for a JSON envelope with keys code, msg and data. The type of data comes from the
 * Type given to Gson. Only getData is public; Gson fills the private fields reflectively.
 */
package com.dorrevik.oaid;

import com.google.gson.annotations.SerializedName;

final class ApiResponse<T> {
    @SerializedName("code")
    private int code;
    @SerializedName("msg")
    private String msg;
    @SerializedName("data")
    private T data;

    private int getCode() {
        return code;
    }

    private void setCode(int code) {
        this.code = code;
    }

    private String getMsg() {
        return msg;
    }

    private void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    private void setData(T data) {
        this.data = data;
    }
}
