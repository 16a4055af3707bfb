/*
 * Makes a TextView's text wrap beside an icon at its top left. tryFlowText measures the icon,
 * turns the icon's height into a line count and puts one span over the whole text. The span
 * indents those first lines by the icon's width. For example, an icon 100 wide and 80 high with
 * addPadding 20, dpX and dpY both 2 and font spacing 20 gives a margin of 110, a height of 90 and
 * ceil(4.5) = 5 indented lines.
 */
package prireto.samsung.galaxy.note101;

import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

/**
 * Lets a text flow beside an icon placed at its top left: the lines beside the icon get a leading
 * margin of the icon's width.
 */
public class FlowTextHelper {

	public static void tryFlowText(String text, View icon, TextView textView, Display display, int addPadding, float dpX, float dpY) {
		icon.measure(display.getWidth(), display.getHeight());
		int margin = icon.getMeasuredWidth() + (int) (addPadding / dpX);
		int height = icon.getMeasuredHeight() + (int) (addPadding / dpY);
		// The int is divided by a float, so the fraction survives long enough for ceil to round a
		// partly covered line up.
		int lines = (int) Math.ceil(height / textView.getPaint().getFontSpacing());
		SpannableString ss = new SpannableString(text);
		ss.setSpan(new FlowSpan(lines, margin), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(ss);
	}

	private static class FlowSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
		private final int lines;
		private final int margin;

		FlowSpan(int lines, int margin) {
			this.lines = lines;
			this.margin = margin;
		}

		public int getLeadingMargin(boolean first) {
			// The layout passes first as true for the first getLeadingMarginLineCount lines and
			// false after that, so later lines run the full width.
			return first ? margin : 0;
		}

		public int getLeadingMarginLineCount() {
			return lines;
		}

		/**
		 * Nothing is drawn: the margin is left empty, and the icon shows through it.
		 */
		public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
		}
	}
}
