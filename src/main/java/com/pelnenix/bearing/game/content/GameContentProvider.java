/*
 * Exposes seven tables of the game database through content URIs, mapping each URI to a table name
 * and running query, insert, update, delete and bulk inserts against one shared writable database.
 * Every operation resolves its table through getTableName, gets the database from the static
 * helper created in onCreate, and routes the call through SQLiteInstrumentation when the holder is
 * a plain SQLiteDatabase, or directly through the holder otherwise. Writes notify observers on the
 * request URI, and query registers its cursor for that same URI so those notifications reach it.
 * getUri and getUpdateUri build the URIs this provider matches.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider {

	private static final String TAG = "GameContentProvider";

	/**
	 * Match codes follow one scheme: the hundreds digit is the URI form (1 list, 2 single item
	 * with a numeric id, 3 update) and the last two digits the table, so 205 is a player item and
	 * 304 a player_progress update.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * Static, so every instance shares one helper, and each onCreate replaces it; it must be set
	 * before any operation runs.
	 */
	private static GameDatabaseHelper database;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getBasePath("achievements"), 100);
		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getItemBasePath("achievements"), 200);

		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getBasePath("categories"), 101);
		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getItemBasePath("categories"), 201);

		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getBasePath("game_info"), 102);
		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getItemBasePath("game_info"), 202);

		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getBasePath("rule_actions"), 103);
		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getItemBasePath("rule_actions"), 203);

		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getBasePath("player_progress"), 104);
		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getItemBasePath("player_progress"), 204);
		// Only player_progress and player have update URIs, and getType and getTableName recognise
		// both of them.
		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getUpdateBasePath("player_progress"), 304);

		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getBasePath("player"), 105);
		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getItemBasePath("player"), 205);
		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getUpdateBasePath("player"), 305);

		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getBasePath("player_actions"), 106);
		uriMatcher.addURI("com.pelnenix.apppsDEx1QkbN.game.provider", getItemBasePath("player_actions"), 206);
	}

	private static String getBasePath(String table) {
		// The trailing slash is harmless for matching because UriMatcher and Uri path segments
		// both skip the empty last segment.
		return "game/" + table + "/";
	}

	private static String getItemBasePath(String table) {
		// '#' makes UriMatcher accept any numeric segment, so game/player/7 matches the player
		// item pattern.
		return getBasePath(table) + "#";
	}

	private static String getUpdateBasePath(String table) {
		// Putting 'update' before the table name, as in game/update/player/, keeps these paths
		// from colliding with the list and item patterns.
		return "game/update/" + table + "/";
	}

	public static Uri getUri(String table) {
		// Returns the list URI; ContentUris.withAppendedId on it yields an item URI, as insert
		// does.
		return Uri.parse("content://com.pelnenix.apppsDEx1QkbN.game.provider/" + getBasePath(table));
	}

	public static Uri getUpdateUri(String table) {
		return Uri.parse("content://com.pelnenix.apppsDEx1QkbN.game.provider/" + getUpdateBasePath(table));
	}

	@Override
	public boolean onCreate() {
		database = new GameDatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query (Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Unmatched URIs throw IllegalArgumentException before the database is touched; for item
		// URIs the id is not added to the selection, so only the selection filters rows.
		String table = getTableName(uri);

		Cursor cursor;
		SQLiteDatabaseHolder databaseHolder = database.getWritableDatabase();
		// The holder is tested against SQLiteDatabase at runtime: if it is one, the call goes
		// through SQLiteInstrumentation with the same arguments; otherwise the holder's own method
		// runs. The same split recurs in every operation below.
		if (!((Object) databaseHolder instanceof SQLiteDatabase)) {
			cursor = databaseHolder.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		}
		else {
			cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) databaseHolder, table, projection, selection, selectionArgs, null, null, sortOrder);
		}

		if (cursor != null) {
			ContentResolver resolver = getContentResolver();
			if (resolver != null) {
				// Registering the request URI lets a notifyChange on it from a later write tell
				// the cursor's observers to requery.
				cursor.setNotificationUri(resolver, uri);
			}
		}
		return cursor;
	}

	@Override
	public String getType (Uri uri) {
		// Only the two update URIs get a type; list, item and unknown URIs return null.
		switch (uriMatcher.match(uri)) {
			case 304:
				return "playerProgressUpdateType";
			case 305:
				return "playerUpdateType";
			default:
				return null;
		}

	}

	@Override
	public Uri insert (Uri uri, ContentValues values) {
		String table = getTableName(uri);
		long newRowId;

		SQLiteDatabaseHolder databaseHolder = database.getWritableDatabase();
		if (!((Object) databaseHolder instanceof SQLiteDatabase)) {
			newRowId = databaseHolder.insert(table, null, values);
		}
		else {
			newRowId = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) databaseHolder, table, null, values);
		}

		// Uri.EMPTY rather than null is returned when the insert reports a negative row id.
		Uri newUri = Uri.EMPTY;

		if (newRowId >= 0) {
			// For example, row 12 in player gives .../game/player/12, which matches code 205;
			// observers are notified on the request URI, not on this one.
			newUri = ContentUris.withAppendedId(getUri(table), newRowId);
			notifyChange(uri);
		}

		return newUri;
	}

	@Override
	public int delete (Uri uri, String selection, String[] selectionArgs) {
		String table = getTableName(uri);

		// Stays 0 if the delete throws, so a failed delete returns 0 and sends no notification.
		int deletedRowCount = 0;

		SQLiteDatabaseHolder databaseHolder = database.getWritableDatabase();
		try {
			if (!((Object) databaseHolder instanceof SQLiteDatabase)) {
				deletedRowCount = databaseHolder.delete(table, selection, selectionArgs);
			}
			else {
				deletedRowCount = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) databaseHolder, table, selection, selectionArgs);
			}
		} catch (Exception e) {
			// Only the exception message is logged and the exception is not rethrown.
			CCLogger.error(TAG, e.getMessage());
		}

		if (deletedRowCount > 0) {
			notifyChange(uri);
		}

		return deletedRowCount;
	}

	@Override
	public int update (Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String table = getTableName(uri);

		int updatedRowCount;
		SQLiteDatabaseHolder databaseHolder = database.getWritableDatabase();
		if (!((Object) databaseHolder instanceof SQLiteDatabase)) {
			updatedRowCount = databaseHolder.update(table, values, selection, selectionArgs);
		}
		else {
			updatedRowCount = SQLiteInstrumentation.update((SQLiteDatabase) (Object) databaseHolder, table, values, selection, selectionArgs);
		}


		// A zero count, such as a selection matching nothing, sends no change notification.
		if (updatedRowCount > 0) {
			notifyChange(uri);
		}

		return updatedRowCount;
	}

	@Override
	public int bulkInsert (Uri uri, ContentValues[] allValues) {

		// declared before the try block so the finally block always has a database to end the transaction on
		String table = getTableName(uri);
		SQLiteDatabaseHolder databaseHolder = database.getWritableDatabase();

		int rowsCreatedCount = 0;

		// All rows go into one transaction, ended in the finally block so it is closed even when
		// an insert throws.
		databaseHolder.beginTransaction();

		try {
			for (ContentValues values : allValues) {
				long newRowId;

				if (!((Object) databaseHolder instanceof SQLiteDatabase)) {
					// insertOrThrow throws on a failed row; the exception then leaves the method
					// after endTransaction, without setTransactionSuccessful having been called.
					newRowId = databaseHolder.insertOrThrow(table, null, values);
				}
				else {
					newRowId = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) databaseHolder, table, null, values);
				}

				// A negative id stops the loop; rows inserted before it stay in the count and in
				// the transaction.
				if (newRowId < 0) {
					break;
				}
				rowsCreatedCount++;
			}

			// The count is never negative, so any loop that finishes without an exception,
			// including an empty array with count 0, marks the transaction successful and notifies
			// observers.
			if (rowsCreatedCount >= 0) {
				databaseHolder.setTransactionSuccessful();
				notifyChange(uri);
			}
		} finally {
			databaseHolder.endTransaction();
		}

		return rowsCreatedCount;
	}

	private String getTableName(Uri uri) {
		// Item and update codes map to the same table as their list code; any other URI throws
		// IllegalArgumentException, which every operation passes on, delete included since it
		// calls this before its try.
		switch (uriMatcher.match(uri)) {
			case 100:
			case 200:
				return "achievements";
			case 101:
			case 201:
				return "categories";
			case 102:
			case 202:
				return "game_info";
			case 103:
			case 203:
				return "rule_actions";
			case 104:
			case 204:
			case 304:
				return "player_progress";
			case 105:
			case 205:
			case 305:
				return "player";
			case 106:
			case 206:
				return "player_actions";
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	private ContentResolver getContentResolver() {
		// getContext is null before the provider is attached, so callers must handle a null
		// resolver.
		if (getContext() == null) {
			return  null;
		} else {
			return getContext().getContentResolver();
		}
	}

	private void notifyChange(Uri uri) {
		ContentResolver resolver = getContentResolver();
		if (resolver != null) {
			try {
				// A null observer means no registered observer is excluded from the notification.
				resolver.notifyChange(uri, null);
			} catch (ConcurrentModificationException ignored) {
				// a failed change notification is ignored
			}
		}
	}
}
