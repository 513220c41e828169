/*
 * Checks with Robolectric how the app turns pushes into notifications and dialogs. A Parse
 * broadcast or a GCM RECEIVE intent should post one notification titled "Nuevo evento en Desafio
 * GP" with the pushed text, and that notification's content intent should open
 * NotificationActivity with a dialog showing the same text. The helpers read the posted
 * notifications from the shadow NotificationManager and deliver broadcasts, running the main
 * looper so that receivers finish before the assertions.
 */
package es.norretia.desafiogp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Returns every notification posted so far in this test, read from the shadow manager.
	 */
	private List<Notification> posted() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/**
	 * The channel is left empty, and the payload goes in raw under "com.parse.Data", so a test can
	 * pass text that is not JSON.
	 */
	private void sendParsePush(String action, String data) {
		Intent intent = new Intent(action);
		intent.putExtra("com.parse.Channel", "");
		intent.putExtra("com.parse.Data", data);
		context.sendBroadcast(intent);
		// sendBroadcast only queues the delivery; idling the main looper runs the receiver before
		// the method returns.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * For example, gcm("RECEIVE", "text", "Nueva etapa") gives action
	 * com.google.android.c2dm.intent.RECEIVE with the extra text=Nueva etapa.
	 */
	private static Intent gcm(String action, String key, String value) {
		return new Intent("com.google.android.c2dm.intent." + action).putExtra(key, value);
	}

	@Test
	public void parsePushPostsOneNotificationForItsDataKey() {
		// The shown text comes from the "data" key, and the "alert" key beside it is ignored.
		sendParsePush("es.norretia.desafiogp.UPDATE_STATUS", "{\"data\":\"Carrera a las 12\",\"alert\":\"otro\"}");
		List<Notification> notifications = posted();
		assertEquals(1, notifications.size());
		assertEquals("Nuevo evento en Desafio GP", shadowOf(notifications.get(0)).getContentTitle());
		assertEquals("Carrera a las 12", shadowOf(notifications.get(0)).getContentText());

		// Neither a payload that is not JSON nor an unknown action may post anything, so the count
		// stays at 1.
		sendParsePush("es.norretia.desafiogp.UPDATE_STATUS", "not json");
		// Calling onReceive directly skips any intent filter, so the receiver's own action check
		// is what gets tested.
		new CustomParseBroadcastReceiver().onReceive(context,
				new Intent("es.norretia.desafiogp.OTHER").putExtra("com.parse.Data", "{\"data\":\"x\"}"));
		assertEquals(1, posted().size());
	}

	@Test
	public void gcmMessagePostsNotificationThatOpensTheDialog() {
		Robolectric.setupService(GCMIntentService.class).onHandleIntent(gcm("RECEIVE", "text", "Nueva etapa"));
		Notification notification = posted().get(0);
		assertEquals("Nuevo evento en Desafio GP", shadowOf(notification).getContentTitle());
		assertEquals("Nueva etapa", shadowOf(notification).getContentText());

		// The saved intent is the one wrapped by the PendingIntent, so starting the activity with
		// it stands in for a tap.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notificación DesafioGP", shadowOf(dialog).getTitle());
		assertEquals("Nueva etapa", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The click handler only runs once the looper is idled; it is expected to finish the
		// activity.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationActivityWithoutExtrasShowsNoDialog() {
		// The activity is started without extras: it must show no dialog and must stay open.
		ActivityController<NotificationActivity> controller =
				Robolectric.buildActivity(NotificationActivity.class, new Intent(context, NotificationActivity.class)).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void tokenDialogShowsTheTokenAndCloses() {
		NotificationActivity host = Robolectric.setupActivity(NotificationActivity.class);
		// The token dialog is shown over an activity that has been started.
		Robolectric.setupService(GCMIntentService.class).showTokenDialog(host, "token-42");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Información de token", shadowOf(dialog).getTitle());
		assertEquals("token-42", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void gcmErrorAndUnregisteredOnlyLog() {
		GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
		service.onHandleIntent(gcm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE"));
		service.onHandleIntent(gcm("REGISTRATION", "unregistered", "reg-1"));
		assertTrue(posted().isEmpty());
		// Neither callback may post a notification or store a registration id.
		assertTrue(context.getSharedPreferences(GCMIntentService.PREFS_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
