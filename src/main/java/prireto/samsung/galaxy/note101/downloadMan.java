package prireto.samsung.galaxy.note101;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;

import org.acra.ErrorReporter;
import org.apache.http.util.ByteArrayBuffer;

public class downloadMan {

	/**
	 * Downloading image from the net
	 * */
	public void DownloadFromUrl(String FileURL, String fileName, Context ctx) {
		String path = ctx.getCacheDir() + "/thumbnails/";

		// Downloads unless the file already exists and its .data file records the same URL.
		if (!(is_file(fileName, path) && !isUpdateNeeded(fileName, FileURL, path))) {

			File file;
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			try {
				ErrorReporter.getInstance().putCustomData("BITMAP URL:", FileURL);

				File dirs = new File(path);
				dirs.mkdirs();

				file = new File(fileName);

				URL url = new URL(FileURL);

				//
				// Openning a URL Connection.
				//
				URLConnection ucon = url.openConnection();

				//
				// Reading data from the above url.
				//
				InputStream is = ucon.getInputStream();

				// Make a Buffer of that data.
				bis = new BufferedInputStream(is, 8000);

				// Read bytes to the Buffer until there is nothing more to read.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);

				// The whole image is held in memory before writing; reading stops once it passes
				// 2,000,000 bytes.
				int current = 0;
				int size = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
					size++;
					// If image size is larger than 2 MB - record its URL, and do not write the image file.
					if (size > 2000000) {
						// For an oversized image only the URL is recorded in the .data file, so a
						// later call with the same URL skips the download.
						FileOutputStream fdos = new FileOutputStream(path + fileName.substring(0, fileName.lastIndexOf('.')) + ".data");
						PrintStream dos = new PrintStream(fdos);
						dos.println(FileURL);
						fdos.close();
						throw new IOException("File is over 2 MB");
					}
				}

				// Write image to file
				fos = new FileOutputStream(path + file);
				fos.write(baf.toByteArray());
				fos.close();

				// The .data file shares the image's base name with the last extension replaced; a
				// name without a dot throws StringIndexOutOfBoundsException here.
				String dataFileName = fileName.substring(0, fileName.lastIndexOf('.')) + ".data";
				FileOutputStream dest = new FileOutputStream(path + dataFileName);
				PrintStream da = new PrintStream(dest);

				da.println(FileURL);
				dest.close();

			} catch (IOException e) {
				e.printStackTrace();
				Log.d("Thumbnail Download Error", "Error: " + e);
			} finally {
				try {
					bis.close();
				} catch (Exception e) {
				}
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Returns false only when the first line of the .data file equals the URL; a missing or
	 * unreadable file means an update is needed.
	 */
	private boolean isUpdateNeeded(String fileName, String FileURL, String path){
		boolean returner = true;
		try {
			String fdname = fileName.substring(0, fileName.lastIndexOf('.'));
			String d = path + fdname + ".data";
			FileInputStream da = new FileInputStream(d);
			DataInputStream infile = new DataInputStream(da);
			String dainput = infile.readLine();
			da.close();

			if (dainput.equals(FileURL)) {
				returner = false;
			}
		} catch (Exception e) {
			returner = true;
		}
		
		return returner;
	}
	
	public boolean is_file(String fileName, String path) {
		File file = new File(path + fileName);

		return file.exists();
	}
	
	/**
	 * Files are sorted newest first by modification time and everything after the first 400 is
	 * deleted, so the 400 newest remain.
	 */
	public static void deleteThumbnailsKeepLast(String path){
		File thumbnailsFolder = new File(path);
	    File[] files = thumbnailsFolder.listFiles();
	    
	    if (files != null){
		    Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					return o1.lastModified() > o2.lastModified() ? -1 : o1.lastModified() < o2.lastModified() ? 1 : 0;
				}
		    });
	    
		    for(int i = 400; i < files.length; i++)
		    {
		       files[i].delete();
		    }
		}		
	}

}
