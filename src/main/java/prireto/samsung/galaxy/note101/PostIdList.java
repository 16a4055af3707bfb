package prireto.samsung.galaxy.note101;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Keeps the ids of the articles seen, one a line, in a private file.
 */
public class PostIdList {
	public static void storeList(Context context, ArrayList<Integer> postIds, String fileName) {
		try {
			OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "utf8");
			for (Integer id : postIds)
				out.write(id + "\n");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
