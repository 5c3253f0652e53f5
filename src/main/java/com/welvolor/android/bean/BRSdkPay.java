/*
 * Holds one purchase request: product fields come from the constructor, while server and role
 * fields start as placeholders and the order number and query result have no setters here.
 * BRSdkApi.onPay hands the object to PayOrderDialog, and pay results return a BRSdkPay to the app
 * through SdkCore's handler.
 */
package com.welvolor.android.bean;

import com.welvolor.android.data.BRPayQuery;

public class BRSdkPay {

    private String productId;
    private String productName;
    private int productPrice;
    private String extInfo;
    /**
     * BRJson reads and writes these fields by reflection, so each field name is also its JSON key.
     * Renaming a field changes the key. Unless something changes them, these placeholder values
     * are what toJson writes.
     */
    private String serverId = "0";
    private String serverName = "无";
    private String roleId = "0";
    private String roleName = "无";
    private String roleLevel = "0";
    private BRSdkRole.Event roleEvent;
    private String orderNum;
    private BRPayQuery payQuery;

    public BRSdkPay() {
    }

    public BRSdkPay(String productId, String productName, int productPrice, String extInfo) {
        this.productId = productId;
        this.productName = productName;
        this.productPrice = productPrice;
        this.extInfo = extInfo;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public int getProductPrice() {
        return productPrice;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public String getServerId() {
        return serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getOrderNum() {
        return orderNum;
    }
}
