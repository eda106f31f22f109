// Stand-in for the phone that hosts the app: runs it in Robolectric against the access gateway stand-in (mvn -B test -Dtest=WispHost).
package com.lantalio.wisp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lantalio.wisp.R;
import com.lantalio.wisp.WispService;
import com.lantalio.wisp.WispSettings;
import com.lantalio.wisp.WispStarter;
import com.lantalio.wisp.WispTermsActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does the host's part only: the gateway, the Wi-Fi network, the launcher, the delivery
 * of started intents to the service and a look at the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class WispHost {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WispSettings settings = new WispSettings(app);
		AccessGateway gateway = new AccessGateway(settings.getSecret());
		useGateway(app, gateway);
		joinHotspot(app, settings.getAllowedSSIDs().split(",")[0]);

		Robolectric.buildActivity(WispStarter.class).setup();
		ServiceController<WispService> service = Robolectric.buildService(WispService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Notification terms = print(awaitNotification(app));

		WispTermsActivity screen = Robolectric.buildActivity(WispTermsActivity.class,
				shadowOf(terms.contentIntent).getSavedIntent()).setup().get();
		screen.findViewById(R.id.agreeCheckBox).performClick();
		screen.findViewById(R.id.okButton).performClick();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		print(awaitNotification(app));
		service.destroy();
		gateway.stop();
	}

	private static Notification print(Notification notification) {
		System.out.println("Notification: " + shadowOf(notification).getContentText() + " (opens "
				+ shadowOf(notification.contentIntent).getSavedIntent().getAction() + ")");
		return notification;
	}

	/** Points the app's probe address at the gateway. */
	public static void useGateway(Context context, AccessGateway gateway) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(WispSettings.PROBE_URL, gateway.getUrl()).commit();
	}

	/** Connects the device's Wi-Fi to a network. */
	public static void joinHotspot(Context context, String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"" + ssid + "\"");
		// Only the connection info that login reads is set, and no NETWORK_STATE_CHANGED broadcast
		// is sent. Android broadcasts one when Wi-Fi connects, so here a login follows only a
		// start command or a broadcast the caller sends.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * Runs the main looper and the clock until a notification shows, and takes it.
	 * @return the notification, <code>null</code> if none showed
	 */
	public static Notification awaitNotification(Context context) throws InterruptedException {
		NotificationManager manager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 1000 && shadowOf(manager).size() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		Notification notification = shadowOf(manager).size() == 0 ? null
				: shadowOf(manager).getAllNotifications().get(0);
		manager.cancelAll();
		return notification;
	}
}
