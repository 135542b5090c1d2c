// Stand-in for the device's SIP stack (android.net.sip), which android-all 15 does not hold.
package android.net.sip;

/**
 * A SIP account: user@domain, with the password and names the builder was given.
 */
public class SipProfile {
    private String userName, domain, password, displayName, profileName;

    private SipProfile() {
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public String getSipDomain() {
        return domain;
    }

    public static class Builder {
        private final SipProfile profile = new SipProfile();

        public Builder(String userName, String serverDomain) {
            profile.userName = userName;
            profile.domain = serverDomain;
        }

        /** A peer's address, "user@domain" with or without "sip:". */
        public Builder(String uriString) {
            // There is no check here, whereas Android's builder throws ParseException on a
            // malformed address.
            this(uriString.replaceFirst("^sip:", "").split("@", 2)[0], uriString.substring(uriString.indexOf('@') + 1));
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            profile.displayName = displayName;
            return this;
        }

        public Builder setProfileName(String profileName) {
            profile.profileName = profileName;
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }
}
