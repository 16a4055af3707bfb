/*
 * Buffers rows that link a post id to an app title and package name, then writes them into the
 * drip_apps table of ArticlesDatabase and reads them back per post. Callers queue rows with
 * insertIntoQueue and later flush them with insertQueue on an open database; the queue methods and
 * clearTable are synchronized on the provider instance, while getApplication is not.
 */
package prireto.samsung.galaxy.note101;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class AppsOfDripsProvider {

	ArrayList<ContentValues> mInsertionQueue = new ArrayList<ContentValues>();
	
	public synchronized void insertIntoQueue(String post_id, String title,String package_name) {
			
		/* Create new values to insert */
		ContentValues cv = new ContentValues();

		cv.put("post_id", post_id);
		cv.put("title", title);
		cv.put("package_name", package_name);
		
		mInsertionQueue.add(cv);
	}
	
	public synchronized void insertQueue(SQLiteDatabase db) {
	
		for(ContentValues cv: mInsertionQueue) {
			// A row whose post_id and package_name already exist replaces the older row, because
			// of the table's UNIQUE ... ON CONFLICT REPLACE clause.
			db.insert(ArticlesDatabase.TABLE_APPS_OF_DRIP, null,cv);
		}
		// After the flush the queue starts empty, so each queued row is written only once.
		mInsertionQueue = new ArrayList<ContentValues>();
	}

	public synchronized void clearTable(SQLiteDatabase db)
	{
		db.delete(ArticlesDatabase.TABLE_APPS_OF_DRIP,null,null);
	}
	
	public ArrayList<Application> getApplication(String post_id, SQLiteDatabase db)
	{
		ArrayList<Application> retVal = new ArrayList<AppsOfDripsProvider.Application>();
		
		final String SQL = "post_id = ?";
		
		// Rows come back in ascending _id order, which is insertion order; a post with no rows
		// gives an empty list.
		Cursor cursor = db.query(ArticlesDatabase.TABLE_APPS_OF_DRIP,
				null,
				SQL,
				new String[] { String.valueOf(post_id) },
				null,
				null,
				"_id ASC");
		
		if (cursor.moveToFirst()) {
			do {
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String package_name = cursor.getString(cursor.getColumnIndex("package_name"));
				
				retVal.add(new Application(title, package_name));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return retVal;
	}
	
	public class Application {
		private String mTitle;
		private String mPackageName;
		
		public Application(String title, String packageName)
		{
			mTitle = title;
			mPackageName = packageName;
		}
		
		public String getTitle() { return mTitle; }
		public String getPackageName() { return mPackageName; }
	}
}
