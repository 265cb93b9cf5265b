package com.velsatia.app.utilities.user_account_util;

import java.util.List;

/**
 * Holder for what the device tells about its owner, filled by UserProfileLoader.
 */
public class AccountUtil {

    /**
     * a() gives the account e-mails, b() the owner's names, c() the primary e-mail (the first
     * Google account), or null when there is none.
     */
    public static class UserProfile {
        private final List<String> emails;
        private final List<String> names;
        private final String primaryEmail;

        public UserProfile(List<String> emails, List<String> names, String primaryEmail) {
            this.emails = emails;
            this.names = names;
            this.primaryEmail = primaryEmail;
        }

        public List<String> a() {
            return emails;
        }

        public List<String> b() {
            return names;
        }

        public String c() {
            return primaryEmail;
        }
    }
}
