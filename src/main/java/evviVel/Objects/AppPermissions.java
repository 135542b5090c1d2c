/*
 * Checks and requests Android runtime permissions using the application context. A request logs
 * who asked, shows a long toast with the reason, and then opens the system dialog on the given
 * activity.
 */
package evviVel.Objects;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import evviVel.Preferences.App;
import evviVel.Utilities.Logging;

public class AppPermissions {
    public static boolean hasPermission(String permission) {
        // Checks the grant held by the application context, so no activity is needed.
        return ContextCompat.checkSelfPermission(App.context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tells the user why (App.Name followed by reason) and asks for the permission; the answer comes
     * to the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermission(Activity act, String permission, int requestCode, String reason, String caller) {
        Logging.logInfo("AppPermissions.requestPermission", caller + " asks for " + permission);
        Toast.makeText(act, App.Name + " " + reason, Toast.LENGTH_LONG).show();
        // The answer arrives asynchronously; this call returns at once.
        ActivityCompat.requestPermissions(act, new String[]{permission}, requestCode);
    }
}
