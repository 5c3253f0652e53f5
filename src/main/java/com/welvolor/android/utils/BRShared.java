/*
 * Persists the protocol-agreed flag and the device id in the app-private welvolor preferences.
 * Each access opens those preferences through SdkCore's context.
 */
package com.welvolor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.welvolor.android.core.SdkCore;

public class BRShared {

    private static final BRShared instance = new BRShared();

    public static BRShared getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return SdkCore.getContext().getSharedPreferences("welvolor", Context.MODE_PRIVATE);
    }

    public boolean isProtocolAgreed() {
        return preferences().getBoolean("protocolAgreed", false);
    }

    public void setProtocolAgreed(boolean agreed) {
        // apply() writes to disk in the background, but the next read already sees the new value.
        preferences().edit().putBoolean("protocolAgreed", agreed).apply();
    }

    public String getDeviceId() {
        String androidId = Settings.Secure.getString(SdkCore.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A saved deviceId takes priority. Until setDeviceId is called, the system ANDROID_ID is
        // returned instead.
        return preferences().getString("deviceId", androidId);
    }

    public void setDeviceId(String deviceId) {
        preferences().edit().putString("deviceId", deviceId).apply();
    }
}
