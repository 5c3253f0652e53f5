/*
 * Reads SDK settings from the welvolor.properties asset, which is loaded once on the first lookup,
 * and holds the current player role. Every getter falls back to a default when its key is absent,
 * and the URL helpers join a configured base with a path. Loading needs SdkCore's context, so
 * SdkCore.init must have run before the first lookup.
 */
package com.welvolor.android.core;

import android.content.pm.ApplicationInfo;

import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.io.InputStream;
import java.util.Properties;

public class SdkConfig {

    private static Properties config;
    /**
     * Last role passed to setRole, or null until setRole is first called.
     */
    private static BRSdkRole role;

    public static String getConfig(String key, String def) {
        if (config == null) {
            config = new Properties();
            InputStream stream = null;
            try {
                // If opening or loading throws, the error is only logged and the empty Properties
                // stays cached. Later lookups then return defaults and never retry the load.
                stream = SdkCore.getContext().getAssets().open("welvolor.properties");
                config.load(stream);
            } catch (Throwable error) {
                BRLogger.e(error, "Config load failed");
            } finally {
                BRUtils.closeQuietly(stream);
            }
        }
        return config.getProperty(key, def);
    }

    public static String getChannelCode() {
        return getConfig("ChannelCode", "");
    }

    public static String getPayWayCode() {
        return getConfig("PayWayCode", "");
    }

    public static String getPlatform() {
        return getConfig("SdkPlatform", "android");
    }

    /**
     * A malformed FontScale value makes parseFloat throw NumberFormatException. When the key is
     * missing, the default "1.0" gives 1.0f.
     */
    public static float getFontScale() {
        return Float.parseFloat(getConfig("FontScale", "1.0"));
    }

    /**
     * No separator is inserted: base "B" with path "/login/get_phone" gives "B/login/get_phone".
     * An unset base leaves only the path.
     */
    public static String loginUrl(String path) {
        return getConfig("LoginUrl", "") + path;
    }

    public static String apiUrl(String path) {
        return getConfig("ApiUrl", "") + path;
    }

    public static String gameUrl(String path) {
        return getConfig("GameUrl", "") + path;
    }

    public static String webUrl(String path) {
        return getConfig("WebUrl", "") + path;
    }

    /**
     * Depends on the host app's debuggable manifest flag, not on the properties file.
     */
    public static boolean isDebug() {
        return (SdkCore.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static BRSdkRole getRole() {
        return role;
    }

    public static void setRole(BRSdkRole role) {
        SdkConfig.role = role;
    }
}
