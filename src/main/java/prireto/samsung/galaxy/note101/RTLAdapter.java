/*
 * Binds each row of a cursor to a list item view showing a colour-coded flag, frame and date
 * strip, an excerpt, a description cut from markup, a short date and an optional cached thumbnail.
 * getView moves the shared cursor to the requested position and reads the fileName, flag, item,
 * post_date and desc columns by name, so the cursor must supply them. Recycled views keep where
 * the description sits, so getView moves it into or out of the text block depending on whether the
 * row has a thumbnail. notifyDataSetInvalidated requeries the same cursor that getCount reads.
 */
package prireto.samsung.galaxy.note101;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RTLAdapter extends SimpleCursorAdapter {
	private Context mContext;
    private LayoutInflater li;
    private Cursor cur;
    public  final float THUMBNAIL_SCREEN_PORTION = 4f;
    /**
     * Shared by all instances and filled by the first constructor call, with zero meaning not yet
     * computed. Each holds 160 divided by the screen's dots per inch on that axis, so 320 dpi
     * gives 0.5.
     */
    private static float dpConversionX = 0;
    private static float dpConversionY = 0;
    public static final int 		REGULAR_FLAG =      0;
    public static final int 		IMPORTANT_FLAG =    1;
    public static final int 		FEATURED_FLAG =     2;
	public RTLAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext = context;
        li = LayoutInflater.from(mContext);		
        cur = c;
        if (dpConversionX == 0 || dpConversionY == 0)
        {	
        	Resources r = mContext.getResources();
        	DisplayMetrics metrics = r.getDisplayMetrics();
        	dpConversionX = 160.0f/metrics.xdpi;
        	dpConversionY = 160.0f/metrics.ydpi;
        }
	}

    @Override
    public int getCount() {
            // Reads the cursor held in cur, which notifyDataSetInvalidated requeries.
            return cur.getCount();
    }
    
    @Override
    public Object getItem(int position) {
            return null;
    }

    @Override
    public long getItemId(int position) {
            return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            
            // Every column read below depends on this move. A recycled convertView keeps the
            // visibility and layout changes made for its previous row.
            cur.moveToPosition(position);
            View v = convertView; 
            if (v == null) {
                    v = li.inflate(R.layout.item, null);
            }		
            String imageFilename = cur.getString(cur.getColumnIndex("fileName"));            
            int flag = cur.getInt(cur.getColumnIndex("flag"));//regular, important or featured
            ImageView flagView = (ImageView) v.findViewById(R.id.flag);
            ImageView frameView = (ImageView) v.findViewById(R.id.thumbnailFrame);
            TextView dateText = (TextView) v.findViewById(R.id.date);
            Drawable flagIcon = null;
            Drawable thumbFrame = null;
            // A flag outside 0 to 2 leaves both drawables null, which hides the flag and frame
            // views below and leaves the date strip's background unchanged.
            switch(flag)
            {
            	case REGULAR_FLAG:
            		flagIcon = mContext.getResources().getDrawable(R.drawable.popular_icon_grey);
            		thumbFrame = mContext.getResources().getDrawable(R.drawable.popular_picframe_grey);
                	dateText.setBackgroundResource(R.drawable.popular_datestrip_grey);
                	break;
            	case IMPORTANT_FLAG:
            		flagIcon = mContext.getResources().getDrawable(R.drawable.popular_icon_orange);
            		thumbFrame = mContext.getResources().getDrawable(R.drawable.popular_picframe_orange);
                	dateText.setBackgroundResource(R.drawable.popular_datestrip_orange);
            		break;
            	case FEATURED_FLAG:
            		flagIcon = mContext.getResources().getDrawable(R.drawable.popular_icon_green);
            		thumbFrame = mContext.getResources().getDrawable(R.drawable.popular_picframe_green);
                	dateText.setBackgroundResource(R.drawable.popular_datestrip_green);
            		break;            	
            }
            
        	if (flagIcon != null)
        		flagView.setImageDrawable(flagIcon);
        	else
        		flagView.setVisibility(View.GONE);

        	if (thumbFrame != null)
        		frameView.setImageDrawable(thumbFrame);
        	else
        		frameView.setVisibility(View.GONE);
        	
        	TextView excerpt = (TextView) v.findViewById(R.id.excerpt);
        	excerpt.setTypeface(Drip.fontRoundedBold);
        	String excText = cur.getString(cur.getColumnIndex("item"));
        	excerpt.setText(excText); 
        	
        	// Build.VERSION.SDK holds the API level as a string, so it is parsed before the
        	// comparison with FROYO, which is level 8.
        	if(Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO)
        	{	           
	            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    		Display display = wm.getDefaultDisplay();
	            FlowTextHelper.tryFlowText(excText, flagView, excerpt, display, 5, dpConversionX, dpConversionY);
        	}
        	TextView desc = (TextView) v.findViewById(R.id.description);
        	//move the description into the text block, below the excerpt, when it is not there yet
        	RelativeLayout rlay = (RelativeLayout) v.findViewById(R.id.ItemTexts);
            // Two children means the description is still in the outer LinearLayout. It is placed
            // at index 2 of the text block, anchored below the excerpt, which leaves three
            // children.
            if (rlay.getChildCount() == 2)
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		        params.addRule(RelativeLayout.BELOW, R.id.excerpt);
		        LinearLayout lay = (LinearLayout)v;
		        lay.removeView(desc);
		        rlay.addView(desc, 2, params);
            }
	        desc.setTypeface(Drip.font);
	        dateText.setTypeface(Drip.fontBold);
	        DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
	    	Date dateFull = new Date();
	    	String temp_date = cur.getString(cur.getColumnIndex("post_date"));
	    	// For example, a trailing offset such as " +0000" is six characters. If parsing still
	    	// fails, the catch below falls back to the current date.
	    	temp_date = temp_date.substring(0,temp_date.length()-6);//strip the trailing time zone, which the format does not parse
	    	try
			{
				dateFull = formatter.parse(temp_date);
				
			}
			catch (ParseException e)
			{
				//fall back to the current date
				dateFull = new Date();
			} 
	        // Calendar.MONTH counts from 0, hence the +1. The fields are not zero-padded, so day 5
	        // of month index 2 prints as 3.5 followed by the year.
	        Calendar rightNow = Calendar.getInstance();
	        rightNow.setTime(dateFull);
	        Integer monthTemp = rightNow.get(Calendar.MONTH)+1;
	    	dateText.setText(monthTemp+"."+rightNow.get(Calendar.DAY_OF_MONTH)+"."+rightNow.get(Calendar.YEAR));
	    	//keep the text after the first link, or else after the CDATA prefix
	    	String temp = cur.getString(cur.getColumnIndex("desc"));
	    	String cutStr;
	    	// The test passes only when the closing tag starts after index 0. A missing tag gives
	    	// -1 + 4 = 3 and a tag at index 0 gives 4, and both take the CDATA branch, which drops
	    	// the first nine characters.
	    	if (temp.indexOf("</a>") + 4 > 4) {
	    		cutStr = temp.substring(temp.indexOf("</a>") + 4);
	    	} else {
	    		cutStr = temp.substring("<![CDATA[".length());
	    	}
	        desc.setText(cutStr);
	        ImageView thumbnailView = (ImageView)v.findViewById(R.id.thumbnail);        
	        // Any value other than "None", in any letter case, is read as a file in the cache's
	        // thumbnails folder. If decoding fails, a placeholder is shown and the frame is
	        // hidden.
	        if (imageFilename.equalsIgnoreCase("None") == false)
	        { 
	        	Bitmap bMap = BitmapFactory.decodeFile(mContext.getCacheDir() + "/thumbnails/" + imageFilename);
	        	if (bMap != null)
	        	{
	        		thumbnailView.setImageBitmap(bMap);
	        		frameView.setVisibility(View.VISIBLE);
	        	}
	        	else
	        	{
	        		thumbnailView.setImageResource(R.drawable.popular_placeholder);
	        		frameView.setVisibility(View.GONE);
	        	}
	        	thumbnailView.setVisibility(View.VISIBLE);
	        } else if (imageFilename.equalsIgnoreCase("None") == true) {
	            thumbnailView.setVisibility(View.GONE);
	            frameView.setVisibility(View.GONE);
	            //without a thumbnail the description goes back below the text block
	            if (rlay.getChildCount() == 3)
	            {
			        LinearLayout lay = (LinearLayout)v;
			        rlay.removeView(desc);
			        lay.addView(desc);
	            }
		    }
	        return v;
	}
	@Override
	public void notifyDataSetInvalidated() {
		// Requerying first means getCount and getView see the refreshed rows when listeners react
		// to the invalidation.
		cur.requery();
		super.notifyDataSetInvalidated();
	}

}
