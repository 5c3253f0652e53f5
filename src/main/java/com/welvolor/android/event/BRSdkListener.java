/*
 * Callbacks the host app implements. SdkCore's handler relays each one, and pay results carry a
 * BRSdkPay.
 */
package com.welvolor.android.event;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkState;

public interface BRSdkListener {

    void onProtocolEnd(boolean agreed);

    void onLoginResult(BRSdkState state, String data);

    void onPayResult(BRSdkState state, BRSdkPay pay);
}
