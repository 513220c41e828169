package es.norretia.desafiogp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric, and plays GCM's and Parse's part: a registration, a
 * GCM message and a Parse push, with the values given on the command line, then a tap on the
 * newest notification. It prints what the app computed. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class DesafioGpStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
				Long.toHexString(new SecureRandom().nextLong()));

		GCMIntentService gcm = Robolectric.setupService(GCMIntentService.class);
		gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", System.getProperty("regId")));
		gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", System.getProperty("gcm")));
		List<Notification> earlier = new ArrayList<Notification>(shadowOf(nm).getAllNotifications());

		// Pushes reach a phone apart, not in the same millisecond that names a notification.
		Thread.sleep(2);
		context.sendBroadcast(new Intent("es.norretia.desafiogp.UPDATE_STATUS")
				.putExtra("com.parse.Channel", "")
				.putExtra("com.parse.Data", new JSONObject().put("data", System.getProperty("parse")).toString()));
		ShadowLooper.idleMainLooper();

		List<Notification> newest = new ArrayList<Notification>(shadowOf(nm).getAllNotifications());
		for (Notification notification : newest) {
			System.out.println("Notification: " + shadowOf(notification).getContentTitle() + " | " + shadowOf(notification).getContentText());
		}
		newest.removeAll(earlier);
		Robolectric.buildActivity(NotificationActivity.class, shadowOf(newest.get(0).contentIntent).getSavedIntent()).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
		System.out.println("Stored regId: " + context.getSharedPreferences(GCMIntentService.PREFS_NAME, Context.MODE_PRIVATE).getString("regId", ""));
	}
}
