/*
 * Eagerly created singleton holding a side flag. onLeft has no setter here and starts as false.
 */
package com.welvolor.android.ui;

public class BRUIFloating {

    private static final BRUIFloating instance = new BRUIFloating();

    private boolean onLeft;

    public static BRUIFloating getInstance() {
        return instance;
    }

    public boolean isOnLeft() {
        return onLeft;
    }
}
