/*
 * Tracks screen state for DripWidget. Screen-off clears the shared screen_on flag; screen-on sets
 * it and starts DripWidget.UpdateService, creating the service intent and caching it in
 * DripWidget.serviceIntent on first use.
 */
package prireto.samsung.galaxy.note101;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
		
	  if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
		  
		 	DripWidget.screen_on = false; 
		
		}
	  
	   
	  else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

		try
		{
		//when screen on, set the requiered flag
		
		DripWidget.screen_on = true;
		
		// The intent is built once and reused on every later screen-on event.
		if(DripWidget.serviceIntent == null)
		{
		   DripWidget.serviceIntent = new Intent(context, DripWidget.UpdateService.class);  
		}
		
		
		   context.startService(DripWidget.serviceIntent);
		
		
		}
		catch (Exception e) { e.printStackTrace(); Log.i("Drip",e.getMessage()); Log.i("Drip","in in screen reciever");
		}
	}

  
	  
  
	 
  }
	
}
