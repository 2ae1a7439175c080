/*
 * Handles an uncaught exception by logging its message to logcat and Crashlytics, asking
 * AlarmManager to launch the main activity about 100 ms later, then finishing the held activity
 * and ending the process with status 2. The alarm belongs to the system service, so it still fires
 * after the process has exited.
 */
package com.obtania.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obtania.app.App;
import com.obtania.app.activity.ActivityMain;
import com.crashlytics.android.Crashlytics;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	Activity activity;
	
	private Thread.UncaughtExceptionHandler defaultUEH; 
	 
    public DefaultExceptionHandler(Activity activity) { 
        this.activity = activity; 
    } 

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// String.valueOf turns a null message into the text "null", which Log.e accepts.
		Log.e("APPUE", String.valueOf(e.getMessage()));
        e.printStackTrace();
        
		Crashlytics.logException(e);
		Crashlytics.log(e.getMessage());

        // Schedule a restart of the main activity shortly after the process exits
        Intent intent = new Intent(activity, ActivityMain.class); 
        // NEW_TASK lets the intent start from a non-activity context, and CLEAR_TASK with
        // CLEAR_TOP leaves the relaunched main activity alone in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK); 
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getInstance().getBaseContext(), 0, 
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);  
   
        AlarmManager mgr = (AlarmManager)App.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE); 
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent); 
        activity.finish(); 
        System.exit(2);
	}
}
