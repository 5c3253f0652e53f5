// Stand-in for the third-party payment channel, which cannot be had here: every launch answers unpaid.
package com.welvolor.android.ui;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkCore;

public class PayLauncher {

    public void launch(BRSdkPay pay) {
        SdkCore.getListener().onPayResult(BRSdkState.failure("unpaid"), pay);
    }
}
