package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Latest list's rows, paging to the end of the feed, and the back key. */
public class LatestListTest extends AppTest {

	@Test
	public void rowsPagingAndBackKey() {
		Drip drip = openMainScreen();
		Lead lead = (Lead) tab(drip, R.string.latest);
		ListView list = lead.getListView();
		assertTrue(idleUntil(() -> new File(app.getCacheDir(), "thumbnails/5230.jpg").exists()));

		View row = lead.tabAdapter.getView(0, null, list);
		assertEquals("Galaxy Note 10.1 gets its first firmware update with performance fixes", ((TextView) row.findViewById(R.id.excerpt)).getText().toString());
		assertEquals("8.20.2012", ((TextView) row.findViewById(R.id.date)).getText());
		assertTrue(((TextView) row.findViewById(R.id.description)).getText().toString().startsWith("Samsung is rolling out"));
		// featured: green flag and frame; the downloaded thumbnail, not the placeholder
		assertEquals(R.drawable.popular_icon_green, shadowOf(((ImageView) row.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.popular_picframe_green, shadowOf(((ImageView) row.findViewById(R.id.thumbnailFrame)).getDrawable()).getCreatedFromResId());
		assertFalse(shadowOf(((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId() == R.drawable.popular_placeholder);

		// scrolling to the end loads the next page, until a short page ends the feed
		while (!Lead.no_more_items) {
			int rows = lead.tabAdapter.getCount();
			int total = list.getAdapter().getCount();
			lead.scrollListener.onScroll(list, 0, total, total);
			assertTrue(idleUntil(() -> !Lead.loadingMoreItems.get()));
			assertTrue(lead.tabAdapter.getCount() > rows);
		}
		// 26 articles, two of them for other locales
		assertEquals(24, lead.tabAdapter.getCount());
		// the loading footer is gone; the banner footer stays
		assertEquals(1, list.getFooterViewsCount());

		lead.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Are you sure you want to leave?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lead.isFinishing());
	}
}
