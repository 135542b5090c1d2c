/*
 * Runs the whole start-up once on Robolectric and prints what it produced: the settings, language
 * strings, colours and VoIP status. The user comes from system properties, with defaults. Any
 * permission the home screen asks for is granted as a user would grant it. The run then waits for
 * VoIP initialization before printing.
 */
package evviVel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import ca.oyetoronto.Activities.ActivityHome;
import evviVel.Controllers.VoipManager;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Preferences.UiColors;

/**
 * The start (see README): the app on Robolectric against the API stand-in, a SIP-capable device,
 * and the user given by -DclientId, -DclientKey, -DcallType and -DuseWifiCalling.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard output, so the app's logging appears next to
        // the printed results.
        ShadowLog.stream = System.out;
        Host.start();
        Host.user(System.getProperty("clientId", "1001"), System.getProperty("clientKey", "key-1001"),
                Integer.getInteger("callType", 2), Boolean.getBoolean("useWifiCalling"));
        ActivityHome home = Host.home().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // Null when the launch asked for no permission, as when SIP is not required for this user.
        if (asked != null) {
            System.out.println("== the user grants " + String.join(", ", asked.requestedPermissions));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            // Hands the grant to the activity the way Android would after the dialog closes.
            home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        VoipManager vm = VoipManager.getInstance(false);
        // The result is ignored, so a run that times out after 10 s still prints its state.
        Host.waitFor(() -> !vm.isInitializing());

        System.out.println("== settings: ResellerId=" + AppSettings.ResellerId + " WebSite=" + AppSettings.WebSite
                + " CS_Phone=" + AppSettings.CS_Phone + " LatestVersion=" + AppSettings.LatestVersion
                + " newer than " + App.version + ": " + AppSettings.NewerAppVersionAvailable() + " ApiUrl=" + AppSettings.API_Url);
        System.out.println("== language: " + App.context.getSharedPreferences(App.PackageName + ".lang.pref", Context.MODE_PRIVATE).getAll());
        System.out.println("== colours: " + UiColors.Colors);
        System.out.println("== VoipStatus: " + vm.VoipStatus);
        System.out.println("== statusLog, newest first:\n   " + String.join("\n   ", vm.statusLog));
        System.out.println("== registered: " + vm.isRegistered());
    }
}
