/*
 * Dialog with a message and no title. A BRHttpListener given one dismisses it when the response
 * arrives.
 */
package com.welvolor.android.ui;

public class LoadingDialog extends BaseDialog {

    public LoadingDialog(String message) {
        super(0, message);
    }
}
