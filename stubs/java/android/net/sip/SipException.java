// Stand-in for the device's SIP stack (android.net.sip), which android-all 15 does not hold.
package android.net.sip;

public class SipException extends Exception {
    /**
     * Android also has constructors that take a cause.
     */
    public SipException(String message) {
        super(message);
    }
}
