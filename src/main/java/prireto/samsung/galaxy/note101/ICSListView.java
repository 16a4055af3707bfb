package prireto.samsung.galaxy.note101;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the main layout, which Lead and Categories get through getListView().
 */
public class ICSListView extends ListView {
	public ICSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
