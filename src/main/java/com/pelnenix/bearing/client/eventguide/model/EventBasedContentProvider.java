/*
 * Every query, insert, update and delete first picks the event's database from the URI's first
 * path segment, opening and caching a helper for it on first use. A row URI's oid is ANDed onto
 * the caller's selection, so row and list URIs share one code path. Subclasses give only the table
 * and oid column names, and each successful change notifies observers of the URI the caller used.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves one table for each event: content://authority/eventOid/path lists the event's rows and
 * content://authority/eventOid/path/oid is the row with that oid. Each event has a database file of
 * its own, so one event's URIs never reach another event's rows.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

	/**
	 * Keyed by event oid and only ever added to, so each event seen keeps one helper for the
	 * provider's life.
	 */
	private final Map<String, SQLiteOpenHelper> databases = new HashMap<>();

	public static Uri.Builder getUri(String authority, String eventOid, String path) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
				.appendPath(eventOid).appendPath(path);
	}

	public abstract String getOidColumn();

	public abstract String getTableName();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = getDatabase(uri).query(getTableName(), projection, getSelection(uri, selection),
				getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, such as a second row with an oid already
		// stored; the caller then gets Uri.EMPTY and no observer is told.
		if (getDatabase(uri).insert(getTableName(), null, values) < 0) {
			return Uri.EMPTY;
		}
		notifyChange(uri);
		List<String> segments = uri.getPathSegments();
		return getUri(uri.getAuthority(), segments.get(0), segments.get(1))
				.appendPath(values.getAsString(getOidColumn())).build();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = getDatabase(uri).update(getTableName(), values, getSelection(uri, selection),
				getSelectionArgs(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = getDatabase(uri).delete(getTableName(), getSelection(uri, selection),
				getSelectionArgs(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	private boolean isRowUri(Uri uri) {
		return uri.getPathSegments().size() > 2;
	}

	private String getSelection(Uri uri, String selection) {
		return isRowUri(uri) ? DatabaseUtils.concatenateWhere(selection, getOidColumn() + " = ?") : selection;
	}

	private String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
		return isRowUri(uri)
				? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(2)})
				: selectionArgs;
	}

	/**
	 * Synchronized because the map is a plain HashMap and provider calls may arrive on several
	 * threads.
	 */
	private synchronized SQLiteDatabase getDatabase(Uri uri) {
		String eventOid = uri.getPathSegments().get(0);
		SQLiteOpenHelper helper = databases.get(eventOid);
		if (helper == null) {
			// Uri.encode keeps the event oid from adding path separators to the file name, so
			// table T and event a/b give T_a%2Fb.db.
			helper = new SQLiteOpenHelper(getContext(), getTableName() + "_" + Uri.encode(eventOid) + ".db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE " + getTableName() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ getOidColumn() + " TEXT NOT NULL UNIQUE, data TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
			databases.put(eventOid, helper);
		}
		return helper.getWritableDatabase();
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
