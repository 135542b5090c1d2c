/*
 * Sets up each Robolectric test. start creates or reuses one ApiServer, resets the app's static
 * state, stores the server URL where the app reads its settings, and reruns App.onCreate on a
 * device reporting SIP support. user writes the account values that UserPref reads, offline
 * removes the active network, and home launches ActivityHome. waitFor drives the main looper so
 * results posted to it from background threads get delivered.
 */
package evviVel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import ca.oyetoronto.Activities.ActivityHome;
import evviVel.Controllers.VoipManager;
import evviVel.Preferences.App;
import evviVel.Preferences.UiColors;
import evviVel.Utilities.Network;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's and the user's part: the API stand-in, the app pointed at it, the device and the
 * signed-in user.
 */
public class Host {
    /**
     * Created once and kept across tests; start clears its record of calls.
     */
    public static ApiServer server;

    /** Starts the app again with ApiUrl pointed at the API stand-in, on a device with SIP. */
    public static App start() throws Exception {
        if (server == null)
            server = new ApiServer();
        server.calls.clear();
        java.lang.reflect.Field voip = VoipManager.class.getDeclaredField("_instance");
        voip.setAccessible(true);
        // Clears the private VoipManager singleton so the next getInstance builds a new one.
        voip.set(null, null);
        App.DeviceDisplay = null;
        UiColors.Colors.clear();
        App app = (App) RuntimeEnvironment.getApplication();
        // The URL is written before onCreate so the app loads settings that point at the server.
        app.getSharedPreferences(app.getPackageName() + ".app.pref", Context.MODE_PRIVATE).edit()
                .putString("ApiUrl", server.url).putString("ApiFolder", "/mobi/Oye/").commit();
        app.onCreate();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
        return app;
    }

    /** Writes the signed-in user's values. */
    public static void user(String clientId, String clientKey, int callType, boolean useWifiCalling) {
        App.context.getSharedPreferences(App.PackageName + ".user.pref", Context.MODE_PRIVATE).edit()
                .putString("ClientId", clientId).putString("ClientKey", clientKey).putString("LineNo", "1")
                .putString("RegisteredNo", "4165550100").putInt("CallType", callType)
                .putBoolean("UseWifiCalling", useWifiCalling).commit();
    }

    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what Network.isConnected treats as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Launches the home screen and, when online, waits for the settings refresh it starts. */
    public static ActivityController<ActivityHome> home() throws InterruptedException {
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
        if (Network.isConnected())
            org.junit.Assert.assertTrue(waitFor(() -> UiColors.Colors.containsKey("Primary")));
        return home;
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms and idles the main looper each time, so callbacks posted from
        // background threads run. A condition that becomes true after 3 s returns true then; one
        // that never becomes true returns false after 10 s.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition that became true right at the deadline still counts.
        return done.getAsBoolean();
    }
}
