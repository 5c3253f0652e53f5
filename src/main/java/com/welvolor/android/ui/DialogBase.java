/*
 * Binds every SDK dialog to the activity stored by SdkCore.init. getActivity casts that context,
 * so init must have run with an Activity before any dialog is built.
 */
package com.welvolor.android.ui;

import android.app.Activity;
import android.app.Dialog;

import com.welvolor.android.core.SdkCore;

public class DialogBase extends Dialog {

    public DialogBase() {
        super(getActivity());
    }

    public static Activity getActivity() {
        return (Activity) SdkCore.getContext();
    }
}
