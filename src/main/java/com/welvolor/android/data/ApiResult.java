/*
 * Envelope of a server reply, filled by BRJson in BRHttpListener.checkSuccess. The code starts at
 * -1, so a reply with no code field counts as failure; only code 0 is success.
 */
package com.welvolor.android.data;

public class ApiResult {

    private int code = -1;
    private String message;
    private String data;

    public boolean isSuccess() {
        return code == 0;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
