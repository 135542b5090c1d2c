// Stand-in for the device's SIP stack (android.net.sip), which android-all 15 does not hold.
package android.net.sip;

/**
 * A call between a local profile and a peer, made or taken through SipManager.
 */
public class SipAudioCall {
    final SipProfile localProfile, peerProfile;

    SipAudioCall(SipProfile localProfile, SipProfile peerProfile) {
        this.localProfile = localProfile;
        this.peerProfile = peerProfile;
    }

    public SipProfile getPeerProfile() {
        return peerProfile;
    }

    /**
     * Android's Listener has many more callbacks than onCalling.
     */
    public static class Listener {
        /** The outgoing call has been sent to the peer. */
        public void onCalling(SipAudioCall call) {
        }
    }
}
