// Stand-in for the device's SIP stack (android.net.sip), which android-all 15 does not hold.
// Profiles are opened and registered in memory; incomingCall plays the network's part.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SipManager {
    public static final String EXTRA_CALL_ID = "android:sipCallID";

    private final Context context;
    private final Map<String, SipProfile> opened = new HashMap<>();
    private final Map<String, PendingIntent> incomingCallIntents = new HashMap<>();
    private final Set<String> registered = new HashSet<>();
    private final Map<String, SipAudioCall> ringing = new HashMap<>();
    private int lastCallId;

    private SipManager(Context context) {
        this.context = context;
    }

    /** Null on a device without the SIP API. */
    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager(context) : null;
    }

    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }

    public static boolean isVoipSupported(Context context) {
        return isApiSupported(context) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP);
    }

    /**
     * The listener is ignored here, whereas Android's open reports registration events to it.
     */
    public void open(SipProfile profile, PendingIntent incomingCallPendingIntent, SipRegistrationListener listener) throws SipException {
        opened.put(profile.getUriString(), profile);
        incomingCallIntents.put(profile.getUriString(), incomingCallPendingIntent);
    }

    public boolean isOpened(String localProfileUri) throws SipException {
        return opened.containsKey(localProfileUri);
    }

    public void close(String localProfileUri) throws SipException {
        opened.remove(localProfileUri);
        incomingCallIntents.remove(localProfileUri);
        registered.remove(localProfileUri);
    }

    private SipProfile openedProfile(String localProfileUri) throws SipException {
        SipProfile profile = opened.get(localProfileUri);
        if (profile == null)
            throw new SipException("Profile not opened: " + localProfileUri);
        return profile;
    }

    /** expiryTime is in seconds; the listener hears onRegistering, then onRegistrationDone. */
    public void register(SipProfile localProfile, int expiryTime, SipRegistrationListener listener) throws SipException {
        // Registration succeeds at once on the caller's thread and onRegistrationFailed is never
        // called, unlike Android, which asks the server.
        String uri = openedProfile(localProfile.getUriString()).getUriString();
        listener.onRegistering(uri);
        registered.add(uri);
        listener.onRegistrationDone(uri, System.currentTimeMillis() + expiryTime * 1000L);
    }

    public void unregister(SipProfile localProfile, SipRegistrationListener listener) throws SipException {
        registered.remove(openedProfile(localProfile.getUriString()).getUriString());
    }

    public boolean isRegistered(String localProfileUri) throws SipException {
        return registered.contains(localProfileUri);
    }

    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri, SipAudioCall.Listener listener, int timeout) throws SipException {
        // The timeout is ignored and nothing is sent, whereas Android dials the peer.
        SipAudioCall call = new SipAudioCall(openedProfile(localProfileUri), new SipProfile.Builder(peerProfileUri).build());
        if (listener != null)
            listener.onCalling(call);
        return call;
    }

    /**
     * The network's part: a call from callerUri to an open profile, announced by the profile's
     * incoming-call PendingIntent with the call's id.
     */
    public void incomingCall(String localProfileUri, String callerUri) throws SipException, PendingIntent.CanceledException {
        // Android's SipManager has no incomingCall method.
        String callId = String.valueOf(++lastCallId);
        ringing.put(callId, new SipAudioCall(openedProfile(localProfileUri), new SipProfile.Builder(callerUri).build()));
        incomingCallIntents.get(localProfileUri).send(context, 0, new Intent().putExtra(EXTRA_CALL_ID, callId));
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        // The listener is not attached here, unlike in Android's takeAudioCall.
        SipAudioCall call = ringing.remove(String.valueOf(incomingCallIntent.getStringExtra(EXTRA_CALL_ID)));
        if (call == null)
            throw new SipException("Not an incoming call intent");
        return call;
    }
}
