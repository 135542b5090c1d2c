/*
 * Starts the app's shared services when the launcher screen is created, and passes the answer to
 * the SIP permission request on to VoipManager. _instance gives other code the live activity from
 * onCreate until onDestroy. Analytics is set up before the settings refresh starts and before VoIP
 * registration. Registration runs only when EnablingSipRequired(true) says SIP is needed.
 */
package ca.oyetoronto.Activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import evviVel.Controllers.VoipManager;
import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;

/**
 * The launcher activity: it starts analytics, the settings refresh and, when needed, VoIP.
 */
public class ActivityHome extends AppCompatActivity {
    /**
     * Null while no home screen exists, so readers must check it before use.
     */
    public static ActivityHome _instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        App.InitAnalytics(this);
        AppSettings.updateInBackground();
        if (VoipManager.EnablingSipRequired(true)) {
            VoipManager.getInstance().Register();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            // Android gives empty arrays when the request was cancelled, which counts as refused
            // here.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            VoipManager.getInstance(false).sipPermissionResponse(granted);
        }
    }

    @Override
    protected void onDestroy() {
        _instance = null;
        super.onDestroy();
    }
}
