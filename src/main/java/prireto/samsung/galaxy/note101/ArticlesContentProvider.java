/*
 * Exposes the four article tables of ArticlesDatabase through content URIs, with one collection
 * path and one "/#" item path per table. Each URI matches a code: even codes mean a whole table
 * and odd codes mean a single row, and TablesMap turns either kind of code into a table name.
 * query, insert, update and delete all use that parity to choose between table-wide work and work
 * limited by _id. The write methods notify observers of the URI afterwards, and query registers
 * its cursor for those notifications.
 */
package prireto.samsung.galaxy.note101;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ArticlesContentProvider extends ContentProvider {
		
	private static final String LATEST_BASE_PATH = "latest_articles";
	private static final String WEEKLY_BASE_PATH = "weekly_articles";
	private static final String MONTHLY_BASE_PATH = "monthly_articles";
	private static final String HIGHLIGHTS_BASE_PATH = "highlights_articles";
	
	public static final String HIGHLIGHTS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/highlights-item";
	public static final String HIGHLIGHTS_CONTENT_TYPE = "vnd.android.cursor.dir/android-highlights-item";
	public static final String LATEST_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/latest-item";
	public static final String LATEST_CONTENT_TYPE = "vnd.android.cursor.dir/android-latest-item";
	public static final String MONTHLY_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/monthly-item";
	public static final String MONTHLY_CONTENT_TYPE = "vnd.android.cursor.dir/android-monthly-item";
	public static final String WEEKLY_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/weekly-item";
	public static final String WEEKLY_CONTENT_TYPE = "vnd.android.cursor.dir/android-weekly-item";
	
	/**
	 * Codes come in pairs: each table's collection code is even, and its item code is the next odd
	 * number. The parity checks below depend on this numbering, so a new table must keep it.
	 */
	public static final int LATEST_ARTICLES = 0;
	public static final int LATEST_ARTICLES_ID = 1;
	public static final int WEEKLY_ARTICLES = 2;
	public static final int WEEKLY_ARTICLES_ID = 3;
	public static final int MONTHLY_ARTICLES = 4;
	public static final int MONTHLY_ARTICLES_ID = 5;
	public static final int HIGHLIGHTS_ARTICLES = 6;
	public static final int HIGHLIGHTS_ARTICLES_ID = 7;

	private static final String AUTHORITY = "prireto.samsung.galaxy.note101.data.ArticlesContentProvider";
	
	public static final Uri LATEST_ARTICLES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + LATEST_BASE_PATH);
	public static final Uri WEEKLY_ARTICLES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + WEEKLY_BASE_PATH);
	public static final Uri MONTHLY_ARTICLES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MONTHLY_BASE_PATH);
	public static final Uri HIGHLIGHTS_ARTICLES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + HIGHLIGHTS_BASE_PATH);
	
	/**
	 * The base paths are also the table names in ArticlesDatabase, so both codes of a pair map to
	 * the same table.
	 */
	private static final Map<Integer, String> TablesMap;
	static {
	    Map<Integer, String> aMap = new HashMap<Integer, String>();
	    
	    aMap.put(LATEST_ARTICLES, LATEST_BASE_PATH);	    
	    aMap.put(LATEST_ARTICLES_ID, LATEST_BASE_PATH);
	    aMap.put(WEEKLY_ARTICLES, WEEKLY_BASE_PATH);
	    aMap.put(WEEKLY_ARTICLES_ID, WEEKLY_BASE_PATH);
	    aMap.put(MONTHLY_ARTICLES, MONTHLY_BASE_PATH);
	    aMap.put(MONTHLY_ARTICLES_ID, MONTHLY_BASE_PATH);
	    aMap.put(HIGHLIGHTS_ARTICLES, HIGHLIGHTS_BASE_PATH);
	    aMap.put(HIGHLIGHTS_ARTICLES_ID, HIGHLIGHTS_BASE_PATH);
	    
	    TablesMap = Collections.unmodifiableMap(aMap);
	}
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	/**
	 * Built in onCreate; each operation asks it for a readable or writable database.
	 */
	private ArticlesDatabase mDB;
	
	static {
		sURIMatcher.addURI(AUTHORITY, LATEST_BASE_PATH, LATEST_ARTICLES);
		sURIMatcher.addURI(AUTHORITY, LATEST_BASE_PATH + "/#",LATEST_ARTICLES_ID);
		sURIMatcher.addURI(AUTHORITY, WEEKLY_BASE_PATH, WEEKLY_ARTICLES);
		sURIMatcher.addURI(AUTHORITY, WEEKLY_BASE_PATH + "/#",WEEKLY_ARTICLES_ID);
		sURIMatcher.addURI(AUTHORITY, MONTHLY_BASE_PATH, MONTHLY_ARTICLES);
		sURIMatcher.addURI(AUTHORITY, MONTHLY_BASE_PATH + "/#",MONTHLY_ARTICLES_ID);
		sURIMatcher.addURI(AUTHORITY, HIGHLIGHTS_BASE_PATH, HIGHLIGHTS_ARTICLES);
		sURIMatcher.addURI(AUTHORITY, HIGHLIGHTS_BASE_PATH + "/#",HIGHLIGHTS_ARTICLES_ID);
	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper; SQLiteOpenHelper opens or creates the database on the first
		// get...Database call.
		mDB = new ArticlesDatabase(getContext());

		return true;
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsAffected = 0;

		final SQLiteDatabase sqlDB = mDB.getWritableDatabase();

		int uriType = sURIMatcher.match(uri);
		if (uriType == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}

		// Even code means the whole table is the target, with the caller's selection as the only
		// filter; for example latest_articles matches code 0, and 0 % 2 == 0.
		if (uriType % 2 == 0) {
			rowsAffected = sqlDB.delete(TablesMap.get(uriType), selection, selectionArgs);
		} else {
			// For latest_articles/5 the last segment "5" becomes the condition _id=5; a non-empty
			// caller selection is wrapped in parentheses and ANDed with it.
			String id = uri.getLastPathSegment();

			if (TextUtils.isEmpty(selection)) {
				rowsAffected = sqlDB.delete(TablesMap.get(uriType),
						 ArticlesDatabase.ID + "=" + id, null);
			} else {
				rowsAffected = sqlDB.delete(TablesMap.get(uriType),
						"(" + selection + ") and " + ArticlesDatabase.ID + "="+ id, selectionArgs);
			}
		}

		// Observers of the URI are notified even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	@Override
	public String getType(Uri uri) {
		// Collection URIs report a vnd.android.cursor.dir type and item URIs report a
		// vnd.android.cursor.item type; unmatched URIs throw.
		switch (sURIMatcher.match(uri)) {
		
		case LATEST_ARTICLES:
			return LATEST_CONTENT_TYPE;
		case LATEST_ARTICLES_ID:
			return LATEST_CONTENT_ITEM_TYPE;
		case WEEKLY_ARTICLES:
			return WEEKLY_CONTENT_TYPE;
		case WEEKLY_ARTICLES_ID:
			return WEEKLY_CONTENT_ITEM_TYPE;
		case MONTHLY_ARTICLES:
			return MONTHLY_CONTENT_TYPE;
		case MONTHLY_ARTICLES_ID:
			return MONTHLY_CONTENT_ITEM_TYPE;
		case HIGHLIGHTS_ARTICLES:
			return HIGHLIGHTS_CONTENT_TYPE;
		case HIGHLIGHTS_ARTICLES_ID:
			return HIGHLIGHTS_CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		 int uriType = sURIMatcher.match(uri);

		 ContentValues values;
			if (initialValues != null) {
				// Copies the caller's values so the insert works on its own instance; a null
				// argument becomes an empty set.
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			
			SQLiteDatabase db = mDB.getWritableDatabase();
			long rowId;


		// Only collection URIs accept inserts: weekly_articles/3 matches code 3, which is odd, so
		// it throws just as an unknown URI does.
		if (uriType != UriMatcher.NO_MATCH && uriType % 2 == 0) {
			rowId = db.insert(TablesMap.get(uriType), null, values);
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
		// success; for id 12 the result is the collection URI followed by /12.
		if (rowId > 0) {
			Uri itemUri = ContentUris.withAppendedId(uri, rowId);

			getContext().getContentResolver().notifyChange(uri, null);
			return itemUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		int uriType = sURIMatcher.match(uri);

		if (uriType == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI");
		}

		queryBuilder.setTables(TablesMap.get(uriType));
		
		// Item URIs add an _id restriction, which the builder ANDs with the caller's selection.
		if (uriType % 2 == 1) {
			queryBuilder.appendWhere(ArticlesDatabase.ID+ "="+ uri.getLastPathSegment());
		}

		Cursor cursor = queryBuilder.query(mDB.getReadableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);
		
		// Make sure that potential listeners are getting notified

		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rowsAffected = 0;

		final SQLiteDatabase db = mDB.getWritableDatabase();

		int uriType = sURIMatcher.match(uri);
		if (uriType == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (uriType % 2 == 0) {
			rowsAffected = db.update(TablesMap.get(uriType), values, selection, selectionArgs);
		} else {
			// Segment 1 is the row id: weekly_articles/7 has the segments weekly_articles and 7.
			final String itemId = uri.getPathSegments().get(1);

			// Id 7 with the selection "flag=1" gives "_id=7 AND (flag=1)"; an empty selection
			// leaves just "_id=7".
			final String sql = ArticlesDatabase.ID + "=" + itemId+ (!TextUtils.isEmpty(selection) ? " AND ("+ selection + ')' : "");

			rowsAffected = db.update(TablesMap.get(uriType), values, sql, selectionArgs);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return rowsAffected;
	}
}
