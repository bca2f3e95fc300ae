/*
 * Checks that the retry provider keeps each event's rows apart: the same oid can exist in two
 * events, and row URIs, updates and deletes touch only their own event.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private Uri insert(Uri uri, String oid) {
		ContentValues values = new ContentValues();
		values.put("oid", oid);
		values.put("data", "request " + oid);
		return resolver.insert(uri, values);
	}

	private String dataOf(Uri uri) {
		StringBuilder data = new StringBuilder();
		// Ordering by oid makes the joined data string predictable.
		try (Cursor cursor = resolver.query(uri, new String[]{"data"}, null, null, "oid")) {
			while (cursor.moveToNext()) {
				data.append(cursor.getString(0)).append(';');
			}
		}
		return data.toString();
	}

	@Test
	public void rowsStayWithTheirEvent() {
		Uri eventA = HttpRetryContentProvider.getUri("A").build();
		Uri eventB = HttpRetryContentProvider.getUri("B").build();
		Uri rowA1 = insert(eventA, "r1");
		// The row URI ends with the oid r1, not with a row id.
		assertEquals("content://com.pelnenix.apppsDEx1QkbN.httpretry.provider/A/httpRetry/r1", rowA1.toString());
		insert(eventA, "r2");
		// r1 again, but in event B's own database, so there is no unique clash.
		insert(eventB, "r1");
		assertEquals("request r1;request r2;", dataOf(eventA));
		assertEquals("request r1;", dataOf(rowA1));

		ContentValues changed = new ContentValues();
		changed.put("data", "sent");
		assertEquals(1, resolver.update(rowA1, changed, null, null));
		assertEquals("sent;request r2;", dataOf(eventA));
		assertEquals("request r1;", dataOf(eventB));

		// Deleting with no selection clears all of B while A keeps both rows.
		assertEquals(1, resolver.delete(eventB, null, null));
		assertEquals("sent;request r2;", dataOf(eventA));
		// r2 already exists in A, so the insert fails, returns Uri.EMPTY and changes nothing.
		assertEquals(Uri.EMPTY, insert(eventA, "r2"));
		assertEquals("sent;request r2;", dataOf(eventA));
	}
}
