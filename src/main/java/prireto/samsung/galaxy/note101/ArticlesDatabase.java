/*
 * Defines and versions the SQLite schema used by the article content provider and the apps queue.
 * There are four article tables that share one column set, with latest_articles adding a widget
 * column, plus drip_apps, which lists apps per post. Any raise in the version drops every table
 * and recreates it through onCreate, so all stored rows are lost on upgrade.
 */
package prireto.samsung.galaxy.note101;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ArticlesDatabase extends SQLiteOpenHelper {

	/**
	 * Same columns as COMMON_TABLE_SCHEMA but without the parentheses, so latest_articles can
	 * append its widget column; a column change has to be made in both strings.
	 */
	private static final String COMMON_TABLE_COLUMNS = "_id integer primary key autoincrement, link "
			+ " text, "
			+ " desc text, "
			+ "data_encoded text, "
			+ "item text, "
			+ "fileName text, "
			+ "post_id text, "
			+ "post_link text, "
			+ "post_date text, "
			+ "thumb_url text, "
			+ "post_credit text, "
			+ "flag integer, "
			+ "app_type integer";		
	
	private static final String COMMON_TABLE_SCHEMA = " (_id integer primary key autoincrement, link "
			+ " text, "
			+ " desc text, "
			+ "data_encoded text, "
			+ "item text, "
			+ "fileName text, "
			+ "post_id text, "
			+ "post_link text, "
			+ "post_date text, "
			+ "thumb_url text, "
			+ "post_credit text, "
			+ "flag integer, "
			+ "app_type integer);";
	
    public static final String ID = "_id";
	
	
	private static final String CREATE_TABLE_LATEST_ARTICLES = "create table "
			+ ArticlesDatabase.TABLE_LATEST_ARTICLES + " ("+COMMON_TABLE_COLUMNS+" , widget integer )";
	private static final String CREATE_TABLE_WEEKLY_ARTICLES = "create table "
			+ ArticlesDatabase.TABLE_WEEKLY_ARTICLES + COMMON_TABLE_SCHEMA;
	private static final String CREATE_TABLE_MONTHLY_ARTICLES = "create table "
			+ ArticlesDatabase.TABLE_MONTHLY_ARTICLES + COMMON_TABLE_SCHEMA;
	private static final String CREATE_TABLE_HIGHLIGHTS_ARTICLES = "create table "
			+ ArticlesDatabase.TABLE_HIGHLIGHTS_ARTICLES + COMMON_TABLE_SCHEMA;
	
	private static final String DB_NAME = "articles_data";
	/**
	 * Raising this runs onUpgrade on existing installs, which drops and rebuilds every table.
	 */
	private static final int DB_VERSION = 4;

	public ArticlesDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static final String TABLE_LATEST_ARTICLES = "latest_articles";
	public static final String TABLE_WEEKLY_ARTICLES = "weekly_articles";
	public static final String TABLE_MONTHLY_ARTICLES = "monthly_articles";
	public static final String TABLE_HIGHLIGHTS_ARTICLES = "highlights_articles";

	public static final String TABLE_APPS_OF_DRIP = "drip_apps";
	/**
	 * With ON CONFLICT REPLACE, inserting a post_id/package_name pair that already exists deletes
	 * the old row and inserts the new one, which gets a new _id.
	 */
	public static final String TABLE_APPS_OF_DRIP_COLUMNS = "_id integer primary key autoincrement, "
			+ " post_id text, "
			+ "title text, "
			+ "package_name text, "
			+ "UNIQUE(post_id, package_name) ON CONFLICT REPLACE";
	public static final String CREATE_TABLE_APPS_OF_DRIP = "create table "
			+ TABLE_APPS_OF_DRIP + "("+TABLE_APPS_OF_DRIP_COLUMNS+");";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create the articles and apps tables
		db.execSQL(CREATE_TABLE_LATEST_ARTICLES);		
		Log.d("Prireto", CREATE_TABLE_LATEST_ARTICLES);
		db.execSQL(CREATE_TABLE_WEEKLY_ARTICLES);
		db.execSQL(CREATE_TABLE_MONTHLY_ARTICLES);
		db.execSQL(CREATE_TABLE_HIGHLIGHTS_ARTICLES);
		db.execSQL(CREATE_TABLE_APPS_OF_DRIP);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Every table is dropped before onCreate runs again, so the create statements never meet
		// an existing table.
		if (oldVersion < newVersion) {

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LATEST_ARTICLES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEEKLY_ARTICLES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MONTHLY_ARTICLES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_HIGHLIGHTS_ARTICLES);
			
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS_OF_DRIP);			
			
			onCreate(db);
		}
	}
}
