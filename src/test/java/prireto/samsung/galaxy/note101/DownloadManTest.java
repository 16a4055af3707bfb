/*
 * Covers the thumbnail cache. DownloadFromUrl writes the image and, beside it, a .data file
 * holding the source URL. It downloads again only when the URL for that name changes, and above 2
 * MB it stores the URL but not the image. deleteThumbnailsKeepLast keeps the 400 newest files.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

/** Thumbnails cached by URL, nothing written past 2 MB, the 400 newest kept on clean-up. */
public class DownloadManTest extends AppTest {

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "utf8");
	}

	@Test
	public void thumbnailIsCachedByItsUrl() throws Exception {
		File dir = new File(app.getCacheDir(), "thumbnails");
		File image = new File(dir, "5230.jpg");
		String url = "http://images.example/thumbs/5230.jpg";
		new downloadMan().DownloadFromUrl(url, "5230.jpg", app);
		// A byte of the served image reached the file, showing the image was written.
		assertEquals('P', Files.readAllBytes(image.toPath())[1]);
		assertEquals(url, read(new File(dir, "5230.data")).trim());

		// the same URL again: the cached file stays as it is
		FileWriter marker = new FileWriter(image);
		marker.write("cached");
		marker.close();
		new downloadMan().DownloadFromUrl(url, "5230.jpg", app);
		assertEquals("cached", read(image));

		// another URL under the same name: downloaded again
		new downloadMan().DownloadFromUrl("http://images.example/thumbs/5229.png", "5230.jpg", app);
		assertFalse("cached".equals(read(image)));
	}

	@Test
	public void imageOver2MbIsNotWrittenButRemembered() throws Exception {
		File dir = new File(app.getCacheDir(), "thumbnails");
		// The big image is over 2 MB: the file is not written, but the .data file still records
		// its URL.
		new downloadMan().DownloadFromUrl("http://images.example/big/1.jpg", "big.jpg", app);
		assertFalse(new File(dir, "big.jpg").exists());
		assertEquals("http://images.example/big/1.jpg", read(new File(dir, "big.data")).trim());
	}

	@Test
	public void cleanUpKeepsThe400NewestAndDeletesTheOldest() throws Exception {
		File dir = new File(app.getCacheDir(), "cleanup");
		dir.mkdirs();
		// The files' modification times rise one second per index, so 0.jpg to 4.jpg are the five
		// oldest of the 405.
		for (int i = 0; i < 405; i++) {
			File f = new File(dir, i + ".jpg");
			f.createNewFile();
			f.setLastModified(1_000_000_000_000L + i * 1000L);
		}
		downloadMan.deleteThumbnailsKeepLast(dir.getPath());
		assertEquals(400, dir.listFiles().length);
		for (int i = 0; i < 5; i++)
			assertFalse(new File(dir, i + ".jpg").exists());
		for (int i = 5; i < 405; i++)
			assertTrue(new File(dir, i + ".jpg").exists());
	}
}
