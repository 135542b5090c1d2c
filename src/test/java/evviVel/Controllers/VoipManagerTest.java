/*
 * Robolectric tests of VoipManager, run against the ApiServer in Host. Each test starts a fresh
 * app and a user with call type 2 and no Wi-Fi calling, so SIP is required. The tests check the
 * permission step, the EnableSipCalling request, opening the SIP profile, registration, calls and
 * audio routing. Most go through ready, which grants the SIP permission and pumps the main looper
 * until VoipManager stops initializing. statusLog is searched newest first through at.
 */
package evviVel.Controllers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import ca.oyetoronto.Activities.ActivityHome;
import evviVel.Host;
import evviVel.Preferences.App;
import evviVel.Preferences.UserPref;

@RunWith(RobolectricTestRunner.class)
public class VoipManagerTest {
    static final String SIP = Manifest.permission.USE_SIP;
    Application app;

    @Before
    public void start() throws Exception {
        // Resets the VoipManager singleton and points the app at the server, so tests share no
        // state.
        app = Host.start();
        Host.user("1001", "key-1001", 2, false);
    }

    VoipManager ready() throws Exception {
        shadowOf(app).grantPermissions(SIP);
        VoipManager vm = VoipManager.getInstance();
        // Initialization finishes asynchronously, so the looper is pumped for up to 10 s, and a
        // timeout fails the test.
        assertTrue(Host.waitFor(() -> !vm.isInitializing()));
        return vm;
    }

    /** Index in the status log, newest first, of the last entry that ends with message; -1 if none. */
    static int at(VoipManager vm, String message) {
        for (int i = 0; i < vm.statusLog.size(); i++)
            if (vm.statusLog.get(i).endsWith(message))
                return i;
        return -1;
    }

    int credentialRequests() {
        // Counts every EnableSipCalling the server has seen since Host.start cleared its log.
        return Collections.frequency(Host.server.calls, "EnableSipCalling");
    }

    void storeCredentials(String user, long ageMs) {
        UserPref.setSipUser(user);
        UserPref.setSipPwd("sip-secret-1001");
        UserPref.setSipProxy("sip.dialer.example");
        // Backdates the receipt time directly, because UserPref can only set it to now.
        App.context.getSharedPreferences("ca.oyetoronto.user.pref", Context.MODE_PRIVATE).edit()
                .putLong("SipUpdateTimeMs", System.currentTimeMillis() - ageMs).commit();
    }

    @Test
    public void homeScreenIsTheLauncherAndAsksForSip() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("ca.oyetoronto");
        assertEquals(ActivityHome.class.getName(), launch.getComponent().getClassName());
        ActivityHome home = Host.home().get();
        assertSame(home, ActivityHome._instance);
        // Launching the home screen asks for the SIP permission under request code 3, the code
        // ActivityHome answers to.
        assertEquals(3, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals("Requesting permission to use VoIP ", VoipManager.getInstance(false).VoipStatus);
    }

    @Test
    public void startUpFetchesCredentialsAndOpensTheProfile() throws Exception {
        VoipManager vm = ready();
        assertEquals("4165550101", UserPref.getSipUser());
        // Credentials arrive from the server and the profile opens without any call to Register.
        assertTrue(vm.hasOpenedProfile(false));
        assertEquals("VoIP Manager initialized...!", vm.VoipStatus.trim());
        assertTrue(FirebaseAnalytics.getInstance(app).events.contains("voip_register step=SipProfile state=Opened"));
    }

    @Test
    public void permissionAnswerFromHomeScreenContinuesToRegistration() throws Exception {
        ActivityController<ActivityHome> home = Host.home();
        // A refusal must not start a credential request; only the later grant continues.
        home.get().onRequestPermissionsResult(3, new String[]{SIP}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, credentialRequests());
        shadowOf(app).grantPermissions(SIP);
        home.get().onRequestPermissionsResult(3, new String[]{SIP}, new int[]{PackageManager.PERMISSION_GRANTED});
        VoipManager vm = VoipManager.getInstance(false);
        assertTrue(Host.waitFor(() -> vm.isRegistered()));
        home.destroy();
        // onDestroy clears the static handle.
        assertNull(ActivityHome._instance);
    }

    @Test
    public void missingCredentialsStartOneRequest() throws Exception {
        shadowOf(app).grantPermissions(SIP);
        VoipManager vm = VoipManager.getInstance();
        // The second getInstance comes while the first request is still running and must not send
        // another.
        VoipManager.getInstance();
        assertFalse(vm.hasSipCredentials());
        assertTrue(vm.VoipStatus.endsWith("server request already in process"));
        assertTrue(Host.waitFor(() -> !vm.isInitializing()));
        assertEquals(1, credentialRequests());
    }

    @Test
    public void refusedCredentialsLeaveVoipUninitialized() throws Exception {
        Host.user("1001", "wrong", 2, false);
        VoipManager vm = ready();
        // Index 0 means the refusal is the newest status entry.
        assertEquals(0, at(vm, "Problem receiving VoIP credentials from server"));
        assertFalse(vm.hasOpenedProfile(false));
    }

    @Test
    public void staleCredentialsAreRenewedAndReloadedOnlyWhenChanged() throws Exception {
        // Credentials 25 hours old (1500 minutes) lead to a renewal. The server returns the same
        // user, so the profile is not closed.
        storeCredentials("4165550101", 25 * 3600 * 1000L);
        VoipManager vm = ready();
        assertTrue(vm.VoipStatus.contains("remained unchanged"));
        assertEquals(-1, at(vm, "Requested to close profile"));
        assertTrue(UserPref.getSipUpdateMins() < 1);

        // Storing another user name makes the renewed credentials differ, which must reload the
        // profile.
        storeCredentials("old", 25 * 3600 * 1000L);
        vm.Register();
        assertTrue(Host.waitFor(() -> !vm.isInitializing()));
        // A larger index is older, so the reload came before the latest initialization finished.
        assertTrue(at(vm, "VoIP credentials changed, reloading") > at(vm, "VoIP Manager initialized...!"));
        assertEquals("sip:4165550199@sip.dialer.example", vm.startAudioCall("4165550199", null).getPeerProfile().getUriString());
    }

    @Test
    public void registerBeforeReadyRegistersOnceOpenedAndUnregisters() throws Exception {
        VoipManager vm = VoipManager.getInstance();
        vm.Register();
        // Registering before the profile is open only puts the work off until it opens.
        assertFalse(vm.isRegistered());
        ready();
        assertTrue(vm.isRegistered());
        int done = at(vm, "Successfully registered with VoIP server");
        // The success entry must be newer than the attempt entry.
        assertTrue(done >= 0 && done < at(vm, "Registering with VoIP server"));
        vm.WaitForRegistration(5000);
        vm.unRegister();
        assertFalse(vm.isRegistered());
    }

    @Test
    public void waitForRegistrationGivesUpAtItsDeadline() {
        VoipManager vm = VoipManager.getInstance();
        long start = System.currentTimeMillis();
        // The SIP permission was never granted, so registration can't complete and the wait lasts
        // its full 600 ms.
        vm.WaitForRegistration(600);
        assertTrue(System.currentTimeMillis() - start >= 600);
        assertFalse(vm.isRegistered());
    }

    @Test
    public void outgoingCallDialsUserAtProfileDomain() throws Exception {
        SipAudioCall[] calling = new SipAudioCall[1];
        SipAudioCall call = ready().startAudioCall("4165550199", new SipAudioCall.Listener() {
            @Override
            public void onCalling(SipAudioCall c) {
                calling[0] = c;
            }
        });
        // The listener's onCalling receives the same call object that startAudioCall returns.
        assertSame(call, calling[0]);
        // The peer address is the dialled number at the proxy domain sent with the credentials.
        assertEquals("sip:4165550199@sip.dialer.example", call.getPeerProfile().getUriString());
    }

    @Test
    public void incomingCallIsTakenFromTheBroadcast() throws Exception {
        VoipManager vm = ready();
        // The manager is private, so reflection reaches it to simulate a call arriving.
        java.lang.reflect.Field field = VoipManager.class.getDeclaredField("mSipManager");
        field.setAccessible(true);
        ((SipManager) field.get(vm)).incomingCall("sip:4165550101@sip.dialer.example", "sip:friend@other.example");
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("ca.oyetoronto.INCOMING_CALL", broadcast.getAction());
        assertEquals("sip:friend@other.example", vm.receiveAudioCall(broadcast, null).getPeerProfile().getUriString());
        // Reading the same broadcast a second time yields no call.
        assertNull(vm.receiveAudioCall(broadcast, null));
    }

    @Test
    public void unloadClosesTheProfileForTheNextOpen() throws Exception {
        VoipManager vm = ready();
        vm.unloadVoip();
        assertFalse(vm.hasOpenedProfile(false));
        // Passing true opens the profile again.
        assertTrue(vm.hasOpenedProfile(true));
    }

    @Test
    public void bluetoothRoutesAudioOverSco() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setSpeakerphoneOn(true);
        VoipManager.startBlueTooth(app);
        assertTrue(audio.isBluetoothScoOn());
        // Routing audio to Bluetooth turns the speakerphone off.
        assertFalse(audio.isSpeakerphoneOn());
        VoipManager.stopBluetooth(app);
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void sipIsRequiredForCallTypeTwoOrWifiCallingOnASipDevice() {
        assertTrue(VoipManager.EnablingSipRequired(true));
        Host.user("1001", "key-1001", 1, true);
        assertTrue(VoipManager.EnablingSipRequired(true));
        Host.user("1001", "key-1001", 1, false);
        assertFalse(VoipManager.EnablingSipRequired(true));
        Host.user("1001", "key-1001", 2, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, false);
        // Without FEATURE_SIP_VOIP, SIP is not required even for call type 2.
        assertFalse(VoipManager.EnablingSipRequired(true));
    }
}
