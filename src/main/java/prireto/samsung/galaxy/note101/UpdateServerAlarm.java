/*
 * Schedules and handles a one-shot wake-up alarm that triggers a server sync. setUpdateAlarm
 * stores the delay under alarm_delay in default shared preferences and then arms the alarm. When
 * the alarm fires, onReceive reads the delay back (-1 if it was never stored) and passes it to
 * UserData.syncNow. CancelUpdateAlarm removes a pending alarm.
 */
package prireto.samsung.galaxy.note101;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UpdateServerAlarm extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	int delay = 	PreferenceManager.getDefaultSharedPreferences(Prireto.getContext()).getInt("alarm_delay", -1);
    	
		//this is the alarm method, sync with the server using the saved delay.
		UserData.getInstance().syncNow(delay);
		
    }

    public void setUpdateAlarm(int delay) {

    	//save the delay so the alarm receiver can read it back
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Prireto.getContext());
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt("alarm_delay",delay );
        edit.commit();
    	
    	
    	
		AlarmManager am = (AlarmManager) Prireto.getContext().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(Prireto.getContext(), UpdateServerAlarm.class);
        // FLAG_CANCEL_CURRENT discards any earlier pending intent for this receiver. Request code
        // 0 and the same target class let CancelUpdateAlarm build a matching one.
        PendingIntent pi = PendingIntent.getBroadcast(Prireto.getContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		// The delay is in milliseconds from now on the wall clock, and RTC_WAKEUP wakes the
		// device. For example, 60000 fires about a minute later.
		am.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + delay), pi);
    }

    public void CancelUpdateAlarm() {
        Intent intent = new Intent(Prireto.getContext(), UpdateServerAlarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(Prireto.getContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)Prireto.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

}
