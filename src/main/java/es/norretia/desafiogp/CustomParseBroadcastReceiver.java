/*
 * Turns a pushed JSON payload into a status-bar notification that opens NotificationActivity when
 * tapped. onReceive parses the "com.parse.Data" extra, logs each key and value, and hands the
 * string under "data" to displayNotification as the message. displayNotification uses a fixed
 * title, and takes the current time for both the notification ID and the PendingIntent request
 * code.
 */
package es.norretia.desafiogp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles only the "es.norretia.desafiogp.UPDATE_STATUS" broadcast, whose extras carry
 * "com.parse.Channel" and "com.parse.Data". Any other action is only logged.
 */
public class CustomParseBroadcastReceiver extends BroadcastReceiver{
	
	private static final String TAG = "MyBroadcastReceiver";
	private int notify_no = 0;
	/**
	 * Holds the ID of the latest notification; each displayNotification call overwrites it.
	 */
	private int notificationID;

    public void onReceive(Context context, Intent intent) {
        try {
        	
            if (intent == null) {
                Log.d(TAG, "Receiver intent null");
            } else {
                String action = intent.getAction();
                Log.d(TAG, "got action " + action);
                if (action.equals("es.norretia.desafiogp.UPDATE_STATUS")) {
                    String channel = intent.getExtras().getString("com.parse.Channel");
                    // Throws JSONException when the extra is not the text of a JSON object; the
                    // catch below only logs it, so no notification is shown.
                    JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

                    Log.d(TAG, "got action " + action + " on channel " + channel + " with:");
                    // get info from json payload
                    int icon = R.drawable.ic_launcher;
                    
                    // Keys come in no guaranteed order, but only the single "data" key leads to a
                    // notification, so one payload yields at most one.
                    Iterator<String> itr = json.keys();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        if (key.equals("data")){
                        	String title = json.getString("data");
                        	displayNotification(context, icon, title);
                        }
                        Log.d(TAG, "..." + key + " => " + json.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
        	Log.d(TAG, "JSONException: " + e.getMessage());
        }
    }
	    
	    public void displayNotification(Context context, int icon, String message){
	    	
	        long when = System.currentTimeMillis();	// notification time
	        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification notification = new Notification(icon, message, when);
	        String title = "Nuevo evento en Desafio GP";
	        Intent notificationIntent = new Intent(context, NotificationActivity.class); // the activity to launch when the user clicks on the notification
		    notificationIntent.putExtra("message", message); // add data to our activity, if any
		    Calendar c = Calendar.getInstance();	        
		    // The cast keeps only the low 32 bits of the epoch milliseconds, so the ID can be
		    // negative and values repeat every 2^32 ms, about 49.7 days.
		    notificationID = (int)c.getTimeInMillis();
		    
		    notificationIntent.putExtra("notificationId", notificationID);
		    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    // Extras are not compared when the platform matches an existing PendingIntent, so a
		    // time-based request code keeps a new message from reusing an earlier one's extras
		    // under flag 0.
		    PendingIntent pi = PendingIntent.getActivity(context, (int)when, notificationIntent, 0);
		    notification.setLatestEventInfo(context, title, message, pi);
		    notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		            
		    nm.notify(notificationID, notification);
	    }

}
