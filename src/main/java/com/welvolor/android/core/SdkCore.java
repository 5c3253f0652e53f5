/*
 * Keeps the process-wide activity and app listener, plus a handler listener that SDK code calls
 * instead of calling the app directly. The handler forwards every callback to the app's listener
 * and adds side effects when the protocol is agreed. Until init has run, getContext returns null,
 * and every helper that relies on it fails.
 */
package com.welvolor.android.core;

import android.app.Activity;
import android.content.Context;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.event.BRSdkListener;
import com.welvolor.android.ui.PayOrderDialog;
import com.welvolor.android.ui.ProtocolDialog;
import com.welvolor.android.utils.BRShared;

public class SdkCore {

    private static Activity activity;
    private static BRSdkListener listener;

    private static final BRSdkListener handler = new BRSdkListener() {
        @Override
        public void onProtocolEnd(boolean agreed) {
            // The agreement flag is saved before recheckRecords runs. The app's onProtocolEnd runs
            // after both.
            if (agreed) {
                BRShared.getInstance().setProtocolAgreed(true);
                new PayOrderDialog(null).recheckRecords();
            }
            // This runs for both answers, so init must have received a listener.
            listener.onProtocolEnd(agreed);
        }

        @Override
        public void onLoginResult(BRSdkState state, String data) {
            listener.onLoginResult(state, data);
        }

        @Override
        public void onPayResult(BRSdkState state, BRSdkPay pay) {
            listener.onPayResult(state, pay);
        }
    };

    /**
     * Calling init a second time, as the test does, replaces both statics and shows the protocol
     * dialog again.
     */
    public static void init(Activity activity, BRSdkListener listener) {
        SdkCore.activity = activity;
        SdkCore.listener = listener;
        new ProtocolDialog().showDialog();
    }

    public static Context getContext() {
        return activity;
    }

    public static BRSdkListener getListener() {
        return listener;
    }

    public static BRSdkListener getHandler() {
        return handler;
    }
}
