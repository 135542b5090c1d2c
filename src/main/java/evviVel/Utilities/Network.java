/*
 * Reports whether a network is connected right now; having no active network counts as offline.
 */
package evviVel.Utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import evviVel.Preferences.App;

public class Network {
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
