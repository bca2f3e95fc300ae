/*
 * Exercises the game content provider through the application's ContentResolver. It covers
 * inserts, queries, updates and deletes on each game table and the notifications they send. It
 * also checks that bulk inserts are all-or-none, that update URIs have MIME types, and how
 * failures are handled for unknown tables and bad selections.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private static ContentValues row(String oid) {
		ContentValues values = new ContentValues();
		values.put("oid", oid);
		values.put("data", "d-" + oid);
		return values;
	}

	private int count(Uri uri, String selection, String... args) {
		try (Cursor cursor = resolver.query(uri, null, selection, args, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void insertQueryUpdateDeleteNotify() {
		List<Uri> notified = new ArrayList<>();
		Uri achievements = GameContentProvider.getUri("achievements");
		resolver.registerContentObserver(achievements, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				notified.add(uri);
			}
		});

		Uri inserted = resolver.insert(achievements, row("a1"));
		// The returned URI ends with the row's _id, 1 for the first row, not with its oid.
		assertEquals("content://com.pelnenix.apppsDEx1QkbN.game.provider/game/achievements/1", inserted.toString());
		resolver.insert(achievements, row("a2"));
		assertEquals(2, count(achievements, null));
		// a2 is the second row, yet a query on the first row's URI finds it, so the trailing id
		// does not narrow the selection.
		assertEquals(1, count(inserted, "oid = ?", "a2"));

		ContentValues changed = new ContentValues();
		changed.put("data", "new");
		assertEquals(1, resolver.update(inserted, changed, "oid = ?", new String[]{"a1"}));
		assertEquals(1, count(achievements, "data = ?", "new"));
		assertEquals(1, resolver.delete(achievements, "oid = ?", new String[]{"a2"}));
		assertEquals(1, count(achievements, null));
		// The observer watches descendants too: both inserts and the delete notify the table URI,
		// while the update notifies the row URI it was given.
		assertEquals(List.of(achievements, achievements, inserted, achievements), notified);

		// Every other table in the game schema accepts a row and finds it again by oid.
		for (String table : new String[]{"categories", "game_info", "rule_actions", "player_progress", "player", "player_actions"}) {
			resolver.insert(GameContentProvider.getUri(table), row(table));
			assertEquals(1, count(GameContentProvider.getUri(table), "oid = ?", table));
		}
	}

	@Test
	public void bulkInsertStoresAllOrNone() {
		Uri player = GameContentProvider.getUri("player");
		assertEquals(2, resolver.bulkInsert(player, new ContentValues[]{row("p1"), row("p2")}));
		assertThrows(SQLiteConstraintException.class,
				() -> resolver.bulkInsert(player, new ContentValues[]{row("p3"), row("p1")}));
		assertEquals(2, count(player, null));
	}

	@Test
	public void typesUnknownUrisAndFailedDelete() {
		assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
		assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
		// Only update URIs have a type; a plain table URI gives null.
		assertNull(resolver.getType(GameContentProvider.getUri("player")));
		assertThrows(IllegalArgumentException.class,
				() -> resolver.query(GameContentProvider.getUri("unknown"), null, null, null, null));

		// A bad column makes delete return 0 and log under the provider's tag rather than throw.
		assertEquals(0, resolver.delete(GameContentProvider.getUri("categories"), "no_such_column = 1", null));
		assertFalse(ShadowLog.getLogsForTag("GameContentProvider").isEmpty());
	}
}
