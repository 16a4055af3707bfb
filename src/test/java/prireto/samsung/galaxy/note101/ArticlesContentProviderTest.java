/*
 * Exercises ArticlesContentProvider through the ContentResolver on its four article tables. Each
 * table gets the same cycle: insert two rows, query one by its row URI, filter by app_type, update
 * and delete through row URIs combined with selections, clear the table and check both MIME types.
 * A second test expects IllegalArgumentException from every operation on an unknown URI and from
 * an insert on a row URI.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's table and row URIs on all four tables, and unknown URIs. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesContentProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * The first row gets app_type 0 and the second app_type 3, so the app_type <= 2 filter below
	 * keeps only the first.
	 */
	private static ContentValues article(String postId, int appType) {
		ContentValues cv = new ContentValues();
		cv.put("item", "Title " + postId);
		cv.put("post_id", postId);
		cv.put("app_type", appType);
		return cv;
	}

	@Test
	public void queryInsertUpdateDeleteOnEveryTable() {
		Uri[] tables = { ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI,
				ArticlesContentProvider.MONTHLY_ARTICLES_CONTENT_URI, ArticlesContentProvider.HIGHLIGHTS_ARTICLES_CONTENT_URI };
		for (Uri table : tables) {
			Uri first = resolver.insert(table, article("1", 0));
			Uri second = resolver.insert(table, article("2", 3));
			// An inserted row's URI is its table URI followed by one more path segment, the row
			// id.
			assertEquals(table, Uri.parse(first.toString().substring(0, first.toString().lastIndexOf('/'))));

			Cursor row = resolver.query(second, null, null, null, null);
			assertTrue(row.moveToFirst());
			assertEquals("2", row.getString(row.getColumnIndex("post_id")));
			// A row URI narrows the query to its single row.
			assertEquals(1, row.getCount());
			row.close();

			// the games filter the lists use: app_type <= ?
			Cursor apps = resolver.query(table, null, "app_type <= ?", new String[] { "2" }, "_id ASC");
			assertEquals(1, apps.getCount());
			apps.close();

			ContentValues renamed = new ContentValues();
			renamed.put("item", "Renamed");
			assertEquals(1, resolver.update(first, renamed, null, null));
			// The row's id and the selection must both match. The first row has post_id 1, so
			// selecting post_id 2 through its URI changes nothing.
			assertEquals(0, resolver.update(first, renamed, "post_id = ?", new String[] { "2" }));
			Cursor updated = resolver.query(first, new String[] { "item" }, null, null, null);
			updated.moveToFirst();
			assertEquals("Renamed", updated.getString(0));
			updated.close();

			// a row URI keeps to its row under an OR filter too
			assertEquals(0, resolver.delete(second, "post_id = ? or post_id = ?", new String[] { "1", "3" }));
			assertEquals(1, resolver.delete(first, null, null));
			// The second row's URI is rebuilt from its id. It holds post_id 2, so a selection on
			// post_id 1 deletes nothing.
			assertEquals(0, resolver.delete(ContentUris.withAppendedId(table, ContentUris.parseId(second)), "post_id = ?", new String[] { "1" }));
			// Only the second row is left, so clearing the whole table deletes 1.
			assertEquals(1, resolver.delete(table, null, null));
			Cursor empty = resolver.query(table, null, null, null, null);
			assertFalse(empty.moveToFirst());
			empty.close();
			assertTrue(resolver.getType(table).startsWith("vnd.android.cursor.dir/"));
			assertTrue(resolver.getType(second).startsWith("vnd.android.cursor.item/"));
		}
	}

	@Test
	public void unknownUrisAndRowInsertsAreRefused() {
		Uri unknown = Uri.parse("content://prireto.samsung.galaxy.note101.data.ArticlesContentProvider/other_articles");
		Uri row = ContentUris.withAppendedId(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, 1);
		Runnable[] calls = {
				() -> resolver.query(unknown, null, null, null, null),
				() -> resolver.insert(unknown, article("1", 0)),
				() -> resolver.insert(row, article("1", 0)),
				() -> resolver.update(unknown, article("1", 0), null, null),
				() -> resolver.delete(unknown, null, null),
				() -> resolver.getType(unknown) };
		for (Runnable call : calls) {
			// fail throws an AssertionError, which the catch does not take, so an accepted call
			// fails the test. Only IllegalArgumentException counts as a refusal.
			try {
				call.run();
				fail("accepted an unknown URI");
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
