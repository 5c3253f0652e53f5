package com.welvolor.android.data;

public class BRPayQuery {

    private String orderNum;
    private boolean paid;

    public boolean isSuccess() {
        return paid;
    }
}
