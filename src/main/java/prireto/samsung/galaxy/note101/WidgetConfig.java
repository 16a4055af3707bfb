package prireto.samsung.galaxy.note101;

import android.app.Activity;
import android.os.Bundle;

/**
 * Widget configuration screen; onCreate does nothing but call the superclass.
 */
public class WidgetConfig  extends Activity{
	
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
   }
}
