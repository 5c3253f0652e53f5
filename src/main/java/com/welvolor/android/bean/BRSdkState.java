/*
 * Immutable outcome of an SDK operation, made of a code and a message. Only the three factories
 * can build one, and they fix the code to SUCCESS 0, CANCEL 1 or FAILURE 2. Listeners receive it
 * in onLoginResult and onPayResult.
 */
package com.welvolor.android.bean;

public class BRSdkState {

    public static final int SUCCESS = 0;
    public static final int CANCEL = 1;
    public static final int FAILURE = 2;

    private final int code;
    private final String message;

    private BRSdkState(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static BRSdkState success(String message) {
        return new BRSdkState(SUCCESS, message);
    }

    public static BRSdkState cancel(String message) {
        return new BRSdkState(CANCEL, message);
    }

    public static BRSdkState failure(String message) {
        return new BRSdkState(FAILURE, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
