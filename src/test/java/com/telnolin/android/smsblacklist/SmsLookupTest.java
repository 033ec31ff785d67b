/*
 * Checks the contact-name lookup and the received-SMS sender lists against two fake content
 * providers registered under the contacts and sms authorities. The inbox provider always returns
 * four rows, newest first, one of them with an alphanumeric sender. The contacts provider returns
 * a name only when the last path segment of the query URI is the normalized number.
 */
package com.telnolin.android.smsblacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsLookupTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();

	/** The platform's SMS inbox, newest first, as the host's part. */
	public static class InboxProvider extends TestProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Ignores the projection, selection and sort order and always returns the same rows,
			// so ordering and filtering are up to the retriever.
			MatrixCursor cursor = new MatrixCursor(new String[] {"address", "date"});
			cursor.addRow(new Object[] {"+436601111111", "1700000004000"});
			// An alphanumeric sender, which the retriever leaves out of both number lists.
			cursor.addRow(new Object[] {"Provider", "1700000003000"});
			cursor.addRow(new Object[] {"+436602222222", "1700000002000"});
			cursor.addRow(new Object[] {"+436603333333", "1700000001000"});
			return cursor;
		}
	}

	/** The platform's contacts book, as the host's part. */
	public static class ContactsProvider extends TestProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Uses the caller's projection, so the one value added lands in the first requested
			// column.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Matching only the normalized form shows that getContactName strips the spaces before
			// building the lookup URI.
			if (uri.getLastPathSegment().equals("+436601234567")) {
				cursor.addRow(new Object[] {"Anna Example"});
			}
			return cursor;
		}
	}

	/**
	 * Base with no-op write and type methods, so the fakes only have to answer query.
	 */
	public abstract static class TestProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void namesTheSenderFromTheContacts() {
		// Registered per test; each test needs only one authority.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

		assertEquals("Anna Example", IkarusPhoneNumberToContactNameMapping.getContactName(context, "+43 660 1234567"));
		assertNull(IkarusPhoneNumberToContactNameMapping.getContactName(context, "+436609999999"));
	}

	@Test
	public void listsRecentSendersByDate() {
		Robolectric.setupContentProvider(InboxProvider.class, "sms");

		// getAllPhoneNumbers returns senders oldest first, the reverse of the inbox order, while
		// getRecentPhoneNumbers with 1 yields only the newest sender.
		assertEquals(Arrays.asList("+436603333333", "+436602222222", "+436601111111"),
				IkarusReceivedSmsPhoneNumberRetriever.getAllPhoneNumbers(context));
		assertEquals(Arrays.asList("+436601111111"), IkarusReceivedSmsPhoneNumberRetriever.getRecentPhoneNumbers(context, 1));
		// A negative count is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> IkarusReceivedSmsPhoneNumberRetriever.getRecentPhoneNumbers(context, -1));
	}
}
