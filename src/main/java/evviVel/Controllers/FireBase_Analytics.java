/*
 * Sends VoIP start-up progress to Firebase Analytics as voip_register events, with the caller's
 * step and state strings as parameters, through the application context.
 */
package evviVel.Controllers;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import evviVel.Preferences.App;

public class FireBase_Analytics {
	/**
	 * Logs a step of the VoIP start-up and its state as one event.
	 */
	public static void setVoipRegister(String step, String state) {
		Bundle params = new Bundle();
		params.putString("step", step);
		params.putString("state", state);
		FirebaseAnalytics.getInstance(App.context).logEvent("voip_register", params);
	}
}
