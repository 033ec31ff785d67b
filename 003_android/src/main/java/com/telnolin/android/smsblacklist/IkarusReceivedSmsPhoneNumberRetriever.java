package com.telnolin.android.smsblacklist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @exclude
 * For internal use only.
 */
@ClassEncryption
public final class IkarusReceivedSmsPhoneNumberRetriever {
    private IkarusReceivedSmsPhoneNumberRetriever() {
        // prevents instantiation
    }

    /**
     * Pairs an inbox sender address with the text of its date column. Ordering and equality look
     * only at that date text.
     */
    private static final class HistoryEntry implements Comparable<HistoryEntry> {
        private final String number;
        private final String datetime;

        private HistoryEntry(String number, String datetime) {
            this.number = number;
            this.datetime = datetime;
        }

        private String getNumber() {
            return number;
        }

        @Override
        public int compareTo(HistoryEntry another) {
            return datetime.compareTo(another.datetime);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof HistoryEntry)) {
                return false;
            } else {
                return compareTo((HistoryEntry)o) == 0;
            }
        }

        @Override
        public int hashCode() {
            int result = 19;
            result = 23 * result + number.hashCode();
            result = 23 * result + datetime.hashCode();
            return result;
        }
    }

    /**
     * Returns at most maxSize entries. The cut here only applies if the inbox read returned more
     * than that.
     */
    private static List<HistoryEntry> getHistoryEntries(Context context, int maxSize) {
        assert context != null : "context cannot be null";
        assert maxSize >= 0 : "maximum size must be positive, is " + maxSize;
        final List<HistoryEntry> list = getSmsInboxNumbers(context, maxSize);
        assert list != null : "list cannot be null";
        if (list.size() <= maxSize) {
            return list;
        } else {
            return list.subList(0, maxSize);
        }
    }

    /**
     * Reads the inbox in the cursor's own order and stops after maxSize accepted rows. Rows whose
     * address is null, or not a global number for PhoneNumberUtils, are skipped. Any exception is
     * logged and the rows collected so far are returned.
     */
    private static List<HistoryEntry> getSmsInboxNumbers(Context context, int maxSize) {
        final List<HistoryEntry> list = new ArrayList<HistoryEntry>();
        final Uri uri = Uri.parse("content://sms/inbox");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    if (list.size() < maxSize) {
                        final String number = cursor.getString(cursor.getColumnIndex("address"));
                        if (number != null) {
                            if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                                final String datetime = cursor.getString(cursor.getColumnIndex("date"));
                                list.add(new HistoryEntry(number, datetime));
                            }
                        }
                    } else {
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e("getSmsInboxNumbers failed", ex);
            // no rethrow
        } finally {
        	
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            
        }
        return list;
    }

    /**
     * Fails fast on a null context, a negative maxSize or a missing READ_SMS permission, before
     * the inbox is touched. Sorting by date happens only after the size limit has been applied.
     */
    private static List<String> getPhoneNumbers(Context context, int maxSize) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (maxSize < 0) {
            throw new IllegalArgumentException("maxSize < 0");
        }
        if (!IkarusPermissionChecker.hasOwnAppPermission(context, android.Manifest.permission.READ_SMS)) {
            throw new ManifestRequirementsNotMetException(android.Manifest.permission.READ_SMS);
        }

        final List<HistoryEntry> historyEntries = getHistoryEntries(context, maxSize);
        Collections.sort(historyEntries);

        final List<String> result = new ArrayList<String>();
        for (HistoryEntry historyEntry: historyEntries) {
            result.add(historyEntry.getNumber());
        }

        // ensure validity of the result
        assert result != null : "result cannot be null";
        assert !result.contains(null) : "result cannot contain null";
        return result;
    }

    /**
     * Returns a list holding phone numbers that have recently been received in SMS messages from.
     * The list is constructed from reading the SMS inbox. The results are sorted by the date of the messages.
     * @param context a Context instance
     * @param maxSize the maximum size of the returned list
     * @return a list of recent phone numbers
     */
    public static List<String> getRecentPhoneNumbers(Context context, int maxSize) {
        return getPhoneNumbers(context, maxSize);
    }

    /**
     * Returns a list holding all phone numbers that SMS messages have ever been received from.
     * The list is constructed from reading the SMS inbox. The results are sorted by the date of the messages.
     * @param context a Context instance
     * @return a list of phone numbers
     */
    public static List<String> getAllPhoneNumbers(Context context) {
        // Integer.MAX_VALUE serves as no limit on the number of entries.
        return getPhoneNumbers(context, Integer.MAX_VALUE);
    }
}
