/*
 * Payment query reply. isSuccess returns the paid flag, which is false when the JSON lacks it.
 */
package com.welvolor.android.data;

public class BRPayQuery {

    private boolean paid;

    public boolean isSuccess() {
        return paid;
    }
}
