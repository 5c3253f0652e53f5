/*
 * Order-creation reply, filled by BRJson by reflection. When the reply omits the finished or
 * thirdParty flags, they stay false.
 */
package com.welvolor.android.data;

public class BROrderResult {

    private String orderNum;
    private int orderMoneyFen;
    private String payUrl;
    private boolean finished;
    private boolean thirdParty;

    public String getPayUrl() {
        return payUrl;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isThirdParty() {
        return thirdParty;
    }
}
