/*
 * Normalizes phone numbers for blacklist and contact lookups; a null number becomes an empty
 * string.
 */
package com.telnolin.android.smsblacklist;

final class PhoneNumberCleaner {
    private PhoneNumberCleaner() {
        // prevents instantiation
    }

    static String getCleanedPhoneNumber(String originalPhoneNumber) {
        if (originalPhoneNumber == null) {
            return "";
        } else {
            // Example: "+43 (1) 234" becomes "+431234".
            return originalPhoneNumber.replaceAll("[^\\d^+]", "");
        }
    }
}
