/*
 * Reads and writes the signed-in user's account and SIP values in user.pref. Each getter opens the
 * file again and falls back to a default when the key is absent. Setters commit at once, so the
 * value is on disk when they return. The SIP setters store the server's text unchanged, and
 * SipUpdateTimeMs records when credentials were last received.
 */
package evviVel.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's values, kept in a private preferences file beside AppSettings' one.
 */
public class UserPref {
    private UserPref() {
    }

    private static SharedPreferences pref() {
        return App.context.getSharedPreferences(App.PackageName + ".user.pref", Context.MODE_PRIVATE);
    }

    private static void putString(String key, String value) {
        // commit writes synchronously, so the caller waits until the file is written.
        pref().edit().putString(key, value).commit();
    }

    public static String getSipUser() {
        return pref().getString("SipUser", "");
    }

    public static void setSipUser(String value) {
        putString("SipUser", value);
    }

    public static String getSipPwd() {
        return pref().getString("SipPwd", "");
    }

    public static void setSipPwd(String value) {
        putString("SipPwd", value);
    }

    public static String getSipProxy() {
        return pref().getString("SipProxy", "");
    }

    public static void setSipProxy(String value) {
        putString("SipProxy", value);
    }

    /**
     * The registration expiry in seconds, kept as the server sent it.
     */
    public static int getSipTimeOut() {
        // A missing key reads as 3600 seconds.
        return Integer.parseInt(pref().getString("SipTimeOut", "3600"));
    }

    public static void setSipTimeOut(String value) {
        putString("SipTimeOut", value);
    }

    public static void setSipUpdateTimeMs() {
        pref().edit().putLong("SipUpdateTimeMs", System.currentTimeMillis()).commit();
    }

    /**
     * Minutes since the credentials were last received; never received counts from 1970.
     */
    public static long getSipUpdateMins() {
        // Integer division rounds the minutes down. Credentials stored 25 hours ago give
        // 90,000,000 / 60000 = 1500, while 59 seconds give 0.
        return (System.currentTimeMillis() - pref().getLong("SipUpdateTimeMs", 0)) / 60000;
    }

    public static int getCallType() {
        // The key must hold an int; SharedPreferences throws ClassCastException if another type
        // was stored under it.
        return pref().getInt("CallType", 0);
    }

    public static boolean getUseWifiCalling() {
        return pref().getBoolean("UseWifiCalling", false);
    }

    public static String getClientId() {
        return pref().getString("ClientId", "");
    }

    public static String getClientKey() {
        return pref().getString("ClientKey", "");
    }

    public static String getLineNo() {
        return pref().getString("LineNo", "");
    }

    public static String getRegisteredNo() {
        return pref().getString("RegisteredNo", "");
    }
}
