package com.telnolin.android.smsblacklist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Provides a lookup for finding the name of a contact for a given phone number.
 */
public final class IkarusPhoneNumberToContactNameMapping {

    private IkarusPhoneNumberToContactNameMapping() {
        // prevents instantiation
    }

    /**
     * Provides the name of the contact matching the given phone number, or null if no matching entry was found.
     * @param context a Context instance, used to access the phone database
     * @param phoneNumber the phone number
     * @return the contact's name, or null if no contact was found
     */
    public static String getContactName(Context context, String phoneNumber) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (phoneNumber == null) {
            throw new NullPointerException("phoneNumber cannot be null");
        }

        String contactName = null;
        // The number is cleaned the same way as blacklist entries, then encoded because it is
        // appended to the lookup URI as a path segment.
        final String cleanedPhoneNumber = PhoneNumberCleaner.getCleanedPhoneNumber(phoneNumber);
        Cursor cursor = null;
        try {
            final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(cleanedPhoneNumber));
            cursor = context.getApplicationContext().getContentResolver().query(uri,
                    new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
            
            // The query may return null. If it does, or no row matches, the result stays null;
            // otherwise only the first row's name is used.
            if (cursor != null && cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactName;
    }
}
