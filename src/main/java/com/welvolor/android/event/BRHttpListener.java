/*
 * Base callback for BRUtils HTTP requests. onResponse first dismisses an optional loading dialog.
 * It then sends either the transport error or any exception thrown by onSuccess to onFailure. By
 * default, onFailure shows a toast with an optional description in front. Subclasses call
 * checkSuccess inside onSuccess to turn a non-zero reply code into that same failure path.
 */
package com.welvolor.android.event;

import com.welvolor.android.data.ApiResult;
import com.welvolor.android.ui.BaseDialog;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRUtils;

public abstract class BRHttpListener {

    private final String desc;
    private final BaseDialog loading;

    public BRHttpListener() {
        this(null, null);
    }

    public BRHttpListener(String desc) {
        this(desc, null);
    }

    public BRHttpListener(BaseDialog loading) {
        this(null, loading);
    }

    private BRHttpListener(String desc, BaseDialog loading) {
        this.desc = desc;
        this.loading = loading;
    }

    // Called by BRUtils on the main thread
    public void onResponse(Throwable error, String response) {
        // The loading dialog is dismissed before either outcome is handled.
        if (BRUtils.isNotEmpty(loading)) {
            loading.dismiss();
        }
        try {
            // Rethrowing the transport error lets one catch send network, parsing and reply-code
            // failures through the same onFailure path.
            if (BRUtils.isNotEmpty(error)) {
                throw error;
            }
            onSuccess(response);
        } catch (Throwable failure) {
            // The exception's message becomes the response argument, which is null for exceptions
            // built without a message.
            onFailure(failure, failure.getMessage());
        }
    }

    protected abstract void onSuccess(String response) throws Throwable;

    protected void onFailure(Throwable error, String response) {
        // With desc "Get code" and message "timeout", the toast reads "Get code：timeout", joined
        // by the full-width colon in the literal. Without a desc, only the message shows.
        BRUtils.shortToast(BRUtils.isEmpty(desc) ? response : desc + "：" + response);
    }

    /**
     * A reply of {"code":3,"message":"bad"} throws IllegalStateException("bad"), and onResponse's
     * catch passes it to onFailure. A reply with no code stays at -1 and also throws. Text that
     * isn't valid JSON throws from toBean.
     */
    protected ApiResult checkSuccess(String response) throws Throwable {
        ApiResult result = BRJson.toBean(response, ApiResult.class);
        if (!result.isSuccess()) {
            throw new IllegalStateException(result.getMessage());
        }
        return result;
    }
}
