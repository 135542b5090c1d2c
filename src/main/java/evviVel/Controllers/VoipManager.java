/*
 * Manages one SIP VoIP session on Android through a lazily created singleton. Initialization runs
 * in stages: it checks device support and the USE_SIP permission, fetches SIP credentials from a
 * server into user preferences when they are missing or older than a day, then builds and opens a
 * SipProfile and registers it. Initialize is entered again from the permission callback and when
 * the credential task completes, so setup advances across asynchronous events rather than in one
 * call. Each status message is stored in VoipStatus and at the front of statusLog. Helpers for
 * placing and taking audio calls and for Bluetooth SCO routing complete the class.
 */
package evviVel.Controllers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.AsyncTask;

import ca.oyetoronto.Activities.ActivityHome;
import ca.oyetoronto.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;

import evviVel.Objects.AppPermissions;
import evviVel.Preferences.App;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;

public class VoipManager {
	/**
	 * Shared with the static credential task, which reads and updates it directly; it must be set
	 * before Initialize runs, because hasSipCredentials dereferences it.
	 */
	private static VoipManager _instance;

	private SipManager mSipManager = null;
	private SipProfile mSipProfile = null;
	/**
	 * Newest entry first, since logStatus inserts at index 0.
	 */
	public ArrayList<String> statusLog = new ArrayList<String>();
	/**
	 * The trailing space separates the time prefix from the message in statusLog entries.
	 */
	SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm:ss ");
	public String VoipStatus = "Not initialized"; // this get updated when calling
													// logStatus

	int backgroundProcesses = 0;

	/**
	 * True while a credential task is running; getInstance then skips re-initialization and
	 * hasSipCredentials starts no second request. backgroundProcesses counts the running tasks.
	 */
	boolean workingInBackground = false;

	private VoipManager() {
		// protecting instantiation from external
	}

	/**
	 * Each stage stops early when its precondition fails. Missing credentials start a server fetch
	 * and end this call; the task's completion calls Initialize again to carry on from here.
	 */
	private void Initialize() { // initialize manger
		if (isSipSupported()) {
			logInfo("Initialize", "Sip API supported on device", true);
			if (!isSipPermitted()) {
				requestSipPermission();
			} else {
				logInfo("Initialize", "Permission to use VoIP is available", true);
				if (hasSipCredentials()) {
					if (mSipManager == null) {
						// The null check below covers the case where no manager could be created,
						// so the profile step is skipped.
						mSipManager = SipManager.newInstance(App.context);
						logInfo("Initialize", "SipManager instantiated!", true);
					}
					if (mSipManager != null) {
						// Open Sip profile, if credentials are available
						if (hasOpenedProfile(true)) {// open new if closed
							logInfo("Initialize", "VoIP Manager initialized...!", true);
							// Completes a Register call made before the profile was ready.
							if (registrationRequested && !isRegistered()) {
								Register();
							}
						} else {
							logInfo("Initialize", "VoIP profile not opened", true);
						}
					}
				}
			}
		} else {
			logInfo("Initialize", "Sip API is not supported on this device", true);
		}
	}

	public static VoipManager getInstance() { // initialize manger
		return getInstance(true);
	}

	/**
	 * The first call creates the instance and, if asked, initializes it. Later calls re-run
	 * Initialize only while the manager is not ready and no credential fetch is running.
	 * isVoipReady(false) can itself start a fetch through hasSipCredentials.
	 */
	public static VoipManager getInstance(boolean Initilize) {
		if (_instance == null) {
			Logging.logDebug("VoipManager.getInstance", "Instantiating VoIP Manager");
			_instance = new VoipManager();
			if (Initilize) {
				_instance.Initialize();
			}
		} else {
			if (Initilize && !_instance.workingInBackground) {
				if (!_instance.isVoipReady(false)) {
					_instance.Initialize();
				}
			}
		}

		return _instance;
	}

	private void logInfo(String Method, String message, boolean log) {
		logStatus(message);
		if (log)
			Logging.logInfo("VoipManager." + Method, message);
	}

	private void logError(String Method, String message, Exception e) {
		logStatus(message);
		Logging.logError("VoipManager." + Method, e);
	}

	/**
	 * Synchronized so concurrent callers cannot interleave updates to VoipStatus and statusLog.
	 */
	private synchronized void logStatus(String message) {
		VoipStatus = message;
		statusLog.add(0, tFormat.format(new Date()) + message);
	}

	public static boolean isSipSupported() {
		// Requires both the SIP API and VoIP support on the device.
		return (SipManager.isApiSupported(App.context) && SipManager.isVoipSupported(App.context));
	}

	public static boolean isSipPermitted() {
		return AppPermissions.hasPermission(Manifest.permission.USE_SIP);
	}

	private void requestSipPermission() {
		if (ActivityHome._instance != null) {
			logInfo("requestSipPermission", "Requesting permission to use VoIP ", true);
			AppPermissions.requestPermission(ActivityHome._instance, Manifest.permission.USE_SIP,
					3, "needs your permission to Use SIP to make VoIP calls",
					"VoipManager.isVoipAllowed()");
		} else {
			logInfo("requestSipPermission", "Permission to use VoIP unavailable, cannot request it in background mode",
					true);
		}
	}

	/**
	 * Re-checks the permission before continuing setup, so a grant that has not taken effect does
	 * nothing.
	 */
	public void sipPermissionResponse(boolean granted) {
		if (granted) {
			if (isSipPermitted()) {
				Initialize();
			}
		}
	}

	/**
	 * True only when user, password and proxy are all non-empty. When any is empty it starts a
	 * fetch for new credentials unless one is running. When they are 1440 minutes (24 × 60) or
	 * older it starts a refresh but still returns true, so the current credentials stay in use
	 * until the reply arrives.
	 */
	public boolean hasSipCredentials() {
		// check in shared preference
		if (UserPref.getSipUser().isEmpty() || UserPref.getSipPwd().isEmpty() || UserPref.getSipProxy().isEmpty()) {
			if (!_instance.workingInBackground) {
				logInfo("hasSipCredentials", "VoIP credentials unavailable, requesting from server ", true);
				new updateSipCredentials(true).execute();
			} else {
				logInfo("hasSipCredentials", "VoIP credentials unavailable, server request already in process", true);
			}
			return false;
		} else {
			if (UserPref.getSipUpdateMins() >= (24 * 60) && !_instance.workingInBackground) {
				// update credentials after 24hours
				logInfo("hasSipCredentials", "VoIP credentials stale, renewing", true);
				new updateSipCredentials(false).execute();
			}
			return true;
		}
	}

	/**
	 * The profile is dropped so the next openSipProfile builds a new one from the current
	 * preferences. On an exception it is kept.
	 */
	public void unloadVoip() {
		if (mSipManager != null && mSipProfile != null) {
			try {
				if (mSipManager.isOpened(mSipProfile.getUriString())) {
					mSipManager.close(mSipProfile.getUriString());
					logInfo("unloadVoip", "Requested to close profile", true);
				} else {
					logInfo("unloadVoip", "VoIP profile wasn't open", true);
				}
				mSipProfile = null;
			} catch (SipException e) {
				logError("unloadVoip", "Error occurred while reloading VoIP", e);
			} catch (Exception e) {
				logError("unloadVoip", "Problem reloading VoIP", e);
			}
		}
	}

	public void unRegister() {
		try {
			if (mSipManager != null && mSipProfile != null) {
				if (mSipManager.isRegistered(mSipProfile.getUriString())) {
					logInfo("unRegister", "Requesting un-registering", true);
					mSipManager.unregister(mSipProfile, mSipRegistrationListener);
				}
			}
		} catch (SipException e) {
			logError("unRegister", "Error occurred un-registering with Server", e);
		}
	}

	/**
	 * When mSipManager is null, the resulting exception is caught and false is returned.
	 */
	public boolean hasOpenedProfile(boolean openIfClosed) {
		try {
			if (mSipProfile != null && mSipManager.isOpened(mSipProfile.getUriString()))
				return true;
			if (openIfClosed)
				return openSipProfile();
		} catch (SipException e) {
			logError("hasOpenedProfile", "Error occurred while checking opened profile", e);
		} catch (Exception e) {
			logError("hasOpenedProfile", "Problem checking opened profile", e);
		}
		return false;
	}

	/**
	 * True means open was requested without error; the registration outcome arrives later through
	 * mSipRegistrationListener. The pending intent is broadcast with the action from resources
	 * when an incoming call arrives.
	 */
	private boolean openSipProfile() {
		// check for ready credential and set up a profile
		if (mSipProfile != null || buildSipProfile()) {
			try {
				logInfo("openSipProfile", "Opening VoIP profile...", true);

				FireBase_Analytics.setVoipRegister("SipProfile", "Opening");

				Intent intent = new Intent();
				intent.setAction(App.context.getResources().getString(R.string.sipCallIntent));
				PendingIntent pendingIntent = PendingIntent.getBroadcast(App.context, 0, intent, Intent.FILL_IN_DATA);

				// fire up the connection
				mSipManager.open(mSipProfile, pendingIntent, mSipRegistrationListener);

				FireBase_Analytics.setVoipRegister("SipProfile", "Opened");

				return true;
			} catch (SipException e) {
				FireBase_Analytics.setVoipRegister("SipProfile", "SipException");
				logError("openSipProfile", "Error occurred while opening VoIP profile", e);
			} catch (Exception e) {
				FireBase_Analytics.setVoipRegister("SipProfile", "Exception");
				logError("openSipProfile", "Problem opening VoIP profile", e);
			}
		}

		return false;
	}

	private boolean buildSipProfile() {
		try {
			logInfo("buildSipProfile", "Creating Sip profile...", true);
			// Set up voip/sip
			SipProfile.Builder builder = new SipProfile.Builder(UserPref.getSipUser(), UserPref.getSipProxy());
			builder.setPassword(UserPref.getSipPwd()).setDisplayName(Utils.getDeviceOwnerName())
					.setProfileName(App.Name + " Sip");
			mSipProfile = builder.build();
			return true;
		} catch (Exception e) {
			logError("buildSipProfile", "Problem creating VoIP profile", e);
		}
		return false;
	}

	/**
	 * With openned true, a closed profile is opened. Short-circuit order means credentials are
	 * checked, and possibly fetched, only once the manager exists.
	 */
	public boolean isVoipReady(boolean openned) {
		return (mSipManager != null && hasSipCredentials() && hasOpenedProfile(openned));
	}

	/**
	 * The count rises in the task's onPreExecute and falls in its onPostExecute.
	 */
	public boolean isInitializing() {
		// This can be used to check if some background process is working
		return backgroundProcesses > 0;
	}

	/**
	 * Passed to open, register and unregister. Its callbacks only record analytics and status and
	 * change no fields.
	 */
	private SipRegistrationListener mSipRegistrationListener = new SipRegistrationListener() {
		@Override
		public void onRegistering(String localProfileUri) {
			FireBase_Analytics.setVoipRegister("Register", "Requested");
			logInfo("SipRegistrationListener", "Registering with VoIP server", true);
		}

		@Override
		public void onRegistrationDone(String localProfileUri, long expiryTime) {
			FireBase_Analytics.setVoipRegister("Register", "Registered");
			logInfo("SipRegistrationListener", "Successfully registered with VoIP server", true);

		}

		@Override
		public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
			FireBase_Analytics.setVoipRegister("Register", "Failed");
			logInfo("SipRegistrationListener", "Registration failed for " + localProfileUri, true);
		}
	};

	/**
	 * Once set it stays true, so each later Initialize that finds the profile open but
	 * unregistered calls Register again.
	 */
	private boolean registrationRequested = false;

	/**
	 * If not ready, this call may open the profile itself; otherwise the request is deferred to
	 * Initialize through registrationRequested.
	 */
	public void Register() {
		if (!isVoipReady(true)) {
			registrationRequested = true;
		} else {

			try {
				if (!mSipManager.isRegistered(mSipProfile.getUriString())) {
					// The expiry comes from the server-supplied timeout stored by the credential
					// task.
					mSipManager.register(mSipProfile, UserPref.getSipTimeOut(), mSipRegistrationListener);
					logInfo("Register", "Registration requested!", true);
				}
			} catch (SipException e) {
				Logging.logError("VoipManager.Register", e);
			} catch (Exception e) {
				Logging.logError("VoipManager.Register", e);
			}

		}
	}

	/**
	 * Blocks the calling thread, polling every 200 ms until no task runs, the profile is ready and
	 * registration shows. Example: 10000 ms allows about 50 polls and reports "10 second(s)" on
	 * failure. Each poll may try to open the profile again.
	 */
	public void WaitForRegistration(long timeOutMiS) {
		if (!isRegistered()) {
			Logging.logDebug("VoipManager.WaitForRegistration", "Waiting for Registration!");
			Date ed = new Date(System.currentTimeMillis() + timeOutMiS);
			while (backgroundProcesses > 0 || !isVoipReady(true) || !isRegistered()) {
				// compareTo is positive while the deadline is still in the future.
				if (ed.compareTo(new Date()) > 0) {
					Utils.Sleep(200L);
				} else {
					break;
				}
			}
			if (isRegistered()) {
				Logging.logDebug("VoipManager.WaitForRegistration", "Registration successful");
			} else {
				Logging.logDebug("VoipManager.WaitForRegistration",
						"Couldn't register in " + (timeOutMiS / 1000) + " second(s)");
			}
		}
	}

	/**
	 * False when not ready or when the check fails.
	 */
	public Boolean isRegistered() {
		try {
			if (isVoipReady(false)) {
				return mSipManager.isRegistered(mSipProfile.getUriString());
			}
		} catch (SipException e) {
			Logging.logError("VoipManager.isRegistered", e);
		} catch (Exception e) {
			Logging.logError("VoipManager.isRegistered", e);
		}

		return false;
	}

	/**
	 * Calls the target at the profile's own SIP domain, as user@domain, with a 30-second timeout.
	 * This needs an opened profile; only SipException is caught and yields null.
	 */
	public SipAudioCall startAudioCall(String UserToCall, SipAudioCall.Listener listener) {
		try {
			return mSipManager.makeAudioCall(mSipProfile.getUriString(),
					UserToCall + "@" + mSipProfile.getSipDomain(), listener, 30);
		} catch (SipException e) {
			Logging.logError("VoipManager.startAudioCall", e);
			return null;
		}
	}

	/**
	 * Expects the intent broadcast through the pending intent given to open.
	 */
	public SipAudioCall receiveAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) {
		try {
			return mSipManager.takeAudioCall(incomingCallIntent, listener);
		} catch (SipException e) {
			Logging.logError("VoipManager.receiveAudioCall", e);
			return null;
		}
	}

	public static void stopBluetooth(Context context) {
		AudioManager bAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		bAM.stopBluetoothSco();
		bAM.setBluetoothScoOn(false);
	}

	/**
	 * Turns the speakerphone off before routing audio to the Bluetooth SCO link.
	 */
	public static void startBlueTooth(Context context) {
		AudioManager bAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		bAM.setSpeakerphoneOn(false);
		bAM.startBluetoothSco();
		bAM.setBluetoothScoOn(true);
	}

	/**
	 * True only when the network is connected, SIP is supported, and either the call type is 2 or
	 * Wi-Fi calling is enabled.
	 */
	public static boolean EnablingSipRequired(boolean LogEnable) {
		boolean returnValue = false;
		if (Network.isConnected() && isSipSupported()) { 
			if(UserPref.getCallType() == 2 || UserPref.getUseWifiCalling()) {
				returnValue = true;
			} else {
				returnValue = false;
			}
		}
		if (LogEnable) {
			if (returnValue)
				Logging.logInfo("VoIPManager.EnablingSipRequired",
						"VoIP is required. CallTypeId:" + UserPref.getCallType() + " use Wifi:" + UserPref.getUseWifiCalling());
			else
				Logging.logInfo("VoIPManager.EnablingSipRequired",
						"VoIP not required. CallTypeId:" + UserPref.getCallType() + " use Wifi:" + UserPref.getUseWifiCalling());
		}
		return returnValue;
	}

	// *******************************************
	// BACKGROUND PROCESS CLASSES
	// *******************************************

	private static class updateSipCredentials extends AsyncTask<Void, Void, Boolean> {
		// requesting VoIP server credentials from server
		boolean newCredentialRequest = false;
		/**
		 * Snapshot of the current credentials for a refresh, so onPostExecute can tell whether
		 * they changed.
		 */
		String UserId, Pwd, Proxy;

		private updateSipCredentials(boolean newCredential) {
			newCredentialRequest = newCredential;
			if (!newCredentialRequest) {
				UserId = UserPref.getSipUser();
				Pwd = UserPref.getSipPwd();
				Proxy = UserPref.getSipProxy();
			}
		}

		@Override
		protected void onPreExecute() {
			// Marks the task busy before doInBackground, so checks made meanwhile do not start
			// another request.
			_instance.backgroundProcesses++;
			_instance.workingInBackground = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The server reply is an XML document whose elements hold the credentials and the
				// registration timeout.
				String WebResponse = MobileAPI.EnableSipCalling(UserPref.getClientId(),
						UserPref.getClientKey(),
						UserPref.getLineNo(),
						UserPref.getRegisteredNo(),
						"TRUE",
						UserPref.getCallType()); // call type ID

				// the response carries the SIP password, so its content is not logged
				Logging.logDebug("VoipManager.updateSipCredentials", "Server response received");

				// If no document is parsed, nothing is stored and the task still reports success;
				// onPostExecute then judges the old preferences.
				Document doc = Utils.getXmlDocument(WebResponse);
				if (doc != null) {
					// A missing element makes item(0) null; the resulting exception is caught and
					// the task reports failure.
					String uId = doc.getElementsByTagName("UserId").item(0).getTextContent();
					String pwd = doc.getElementsByTagName("Pwd").item(0).getTextContent();
					String vProxy = doc.getElementsByTagName("Proxy").item(0).getTextContent();
					String regTimeOut = doc.getElementsByTagName("RegisterationTimeout").item(0).getTextContent();

					UserPref.setSipUser(uId);
					UserPref.setSipPwd(pwd);
					UserPref.setSipProxy(vProxy);
					UserPref.setSipTimeOut(regTimeOut);
					// Resets the credential age, so getSipUpdateMins falls below 1440 again.
					UserPref.setSipUpdateTimeMs();
				}

			} catch (Exception e) {
				_instance.logError("updateSipCredentials.Background", "Problem receiving VoIP credentials from server",
						e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean Status) {
			// Clears the busy state before acting on the result, so the Initialize calls below are
			// not blocked by it.
			if (_instance != null) {
				_instance.workingInBackground = false;
				_instance.backgroundProcesses--;
				if (Status) {
					// The age check rejects a reply whose credentials were not stored, because the
					// update time was then not reset.
					if (UserPref.getSipUser().isEmpty() || UserPref.getSipPwd().isEmpty()
							|| UserPref.getSipProxy().isEmpty() || UserPref.getSipUpdateMins() >= (24 * 60)) {
						_instance.logInfo("updateSipCredentials", "Received VoIP credentials are invalid", true);
					} else {
						if (newCredentialRequest) {
							_instance.logInfo("updateSipCredentials",
									"VoIP credentials received, continue Voip Init", true);
							// Resumes the setup that stopped in hasSipCredentials.
							_instance.Initialize();// continue call to initialize
													// manager
						} else {
							// check if new credential are different than old
							// ones
							if (UserPref.getSipUser().equals(UserId) && UserPref.getSipPwd().equals(Pwd)
									&& UserPref.getSipProxy().equals(Proxy)) {
								// comparing to previous
								_instance.logInfo("updateSipCredentials", "VoIP credentials remained unchanged", true);
							} else {
								// Closing the old profile first makes Initialize build a new one
								// from the changed preferences.
								_instance.logInfo("updateSipCredentials", "VoIP credentials changed, reloading", true);
								_instance.unloadVoip();
								_instance.Initialize();
							}
						}
					}
				}
			}
		}// end onPostExecute
	}
}
