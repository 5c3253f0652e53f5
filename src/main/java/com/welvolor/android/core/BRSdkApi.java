/*
 * Singleton entry point for payments. Each onPay call builds a new PayOrderDialog for the given
 * pay and starts its order.
 */
package com.welvolor.android.core;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.ui.PayOrderDialog;

public class BRSdkApi {

    private static final BRSdkApi instance = new BRSdkApi();

    public static BRSdkApi getInstance() {
        return instance;
    }

    public void onPay(BRSdkPay pay) {
        new PayOrderDialog(pay).startOrder();
    }
}
