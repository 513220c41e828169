/*
 * Receives GCM callbacks through GCMBaseIntentService and acts on registration and incoming
 * messages. On registration the ID is saved in the "DesafioGPPrefFile" preferences under "regId",
 * and the device is then registered with the server through WebServiceHandler. Each message's
 * "text" extra becomes a notification that opens NotificationActivity, built the same way as in
 * CustomParseBroadcastReceiver. Errors and unregistration are only logged.
 */
package es.norretia.desafiogp;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Calendar;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "MyBroadcastReceiver";
	private int notify_no = 0;
	private int notificationID;
	public static final String PREFS_NAME = "DesafioGPPrefFile";
	private String dailyPush;

	public GCMIntentService() {
		// The sender ID is read from string resources through MainApplication's context, which
		// must already be available when the system creates this service.
		super(MainApplication.getContext().getString(R.string.SENDER_ID));
	}
	
    @Override
    protected void onError(Context context, String errorId) {
        Log.d("", "REGISTRATION: Error -> " + errorId);
    }
 
    @Override
    protected void onMessage(Context context, Intent intent) {
    	Log.d("", "onMessage");
    	Bundle extras = intent.getExtras();
        if (extras!=null) {
		    // A missing "text" extra gives null, which is still shown; a value that is not a
		    // String would throw ClassCastException here.
		    String message = (String)extras.get("text");
		    displayNotification(context, message);
        }

    }
 
    @Override
    protected void onRegistered(Context context, String regId) {
        Log.d("", "REGISTRATION: Register OK. with regId: "+regId);
        
        // Null or empty IDs are neither saved nor sent to the server.
        if(regId!=null && !regId.equals("")){
	        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("regId", regId);
	        // commit() writes synchronously, so the read-back on the next line sees the new value.
	        editor.commit();
			Log.e("", "onRegistered regId saved: " + settings.getString("regId", ""));
			// The server registration receives the device's ANDROID_ID, not the GCM ID, and runs
			// only after the ID has been saved.
			WebServiceHandler.getInstance().registerDeviceClient(context, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
    }
 
    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d("", "REGISTRATION: Desregistered OK.");
    }
	    
	    public void displayNotification(Context context, String message){
	    	
	        long when = System.currentTimeMillis();	// notification time
	        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification notification = new Notification(R.drawable.ic_launcher, message, when);
	        String title = "Nuevo evento en Desafio GP";
	        Intent notificationIntent = new Intent(context, NotificationActivity.class); // the activity to launch when the user clicks on the notification
		    notificationIntent.putExtra("message", message); // add data to our activity, if any
		    Log.d("", "message " + message);
		    Calendar c = Calendar.getInstance();	        
		    // Low 32 bits of the current time, used as the notification ID and also passed to the
		    // activity under "notificationId".
		    notificationID = (int)c.getTimeInMillis();
		    
		    notificationIntent.putExtra("notificationId", notificationID);
		    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    PendingIntent pi = PendingIntent.getActivity(context, (int)when, notificationIntent, 0);
		    notification.setLatestEventInfo(context, title, message, pi);
		    notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		            
		    nm.notify(notificationID, notification);
	    }
	    
	    /**
	     * The context must be one that can host a dialog, such as an Activity; the neutral button
	     * only cancels the dialog.
	     */
	    public void showTokenDialog(Context myContext, String token) {
	    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(myContext);
			 dialogBuilder.setTitle("Información de token");
			// add a message
			 dialogBuilder.setMessage(token);
			    // add a button
					 dialogBuilder.setNeutralButton("Continuar", new DialogInterface.OnClickListener()
					 {
					    public void onClick(DialogInterface dialog, int whichButton)
					    {
					    	dialog.cancel();
					    }
				});
			 dialogBuilder.show();
	    }

}
