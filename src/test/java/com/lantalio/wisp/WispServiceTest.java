/*
 * Drives WispService under Robolectric against a live AccessGateway on loopback. setUp points the
 * probe address at the gateway, joins the default allowed SSID, accepts the terms and creates the
 * service. Each test then sends start commands or Wi-Fi broadcasts and checks the notification
 * shown and the gateway's page and post counts. Login work runs on the service's real worker
 * thread, so the helpers sleep and idle the main looper to let results come back.
 */
package com.lantalio.wisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lantalio.wisp.state.StateError;
import com.lantalio.wisp.state.WispStateMachine;
import com.lantalio.wisp.stubs.AccessGateway;
import com.lantalio.wisp.stubs.WispHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WispServiceTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Built on the shared application's default preferences, so it reads and writes the same
	 * values as the service's own WispSettings.
	 */
	private final WispSettings mSettings = new WispSettings(this.mApp);
	private AccessGateway mGateway;
	private ServiceController<WispService> mService;

	@Before
	public void setUp() throws Exception {
		// The gateway gets the app's default secret, so a login passes unless a test changes the
		// secret.
		this.mGateway = new AccessGateway(this.mSettings.getSecret());
		WispHost.useGateway(this.mApp, this.mGateway);
		WispHost.joinHotspot(this.mApp, WispSettings.DEFAULT_ALLOWED_SSIDS);
		this.mSettings.setAcceptTerms(true);
		// create registers the receiver and starts the worker but does not call onStartCommand, so
		// each test decides when a login starts.
		this.mService = Robolectric.buildService(WispService.class, new Intent()).create();
	}

	@After
	public void tearDown() {
		this.mService.destroy();
		this.mGateway.stop();
	}

	private void assertNotified(int message, String action) throws InterruptedException {
		// awaitNotification cancels what it took, so a second call waits for a new notification
		// instead of finding the old one.
		Notification notification = WispHost.awaitNotification(this.mApp);
		assertNotNull("no notification", notification);
		assertEquals(this.mApp.getString(message), shadowOf(notification).getContentText());
		assertEquals(action, shadowOf(notification.contentIntent).getSavedIntent().getAction());
	}

	private void assertNothingDone(int pages) throws InterruptedException {
		// Gives the worker time to reach the gateway and the main looper a turn to run any result,
		// so work that should not happen would show up in the counts.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(pages, this.mGateway.getPages());
		assertEquals(0, shadowOf((NotificationManager) this.mApp.getSystemService(
				Context.NOTIFICATION_SERVICE)).size());
	}

	private void wifi(NetworkInfo.State state) {
		// The extra is a Robolectric NetworkInfo of type Wi-Fi whose detailed state has the same
		// name as the state. The service's receiver reads only isConnected and getState from it.
		this.mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
				WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState
						.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void logsInOnceUntilWifiReconnects() throws Exception {
		// The first start logs in. The second start and the connect broadcast find the machine
		// logged in and do nothing, so the gateway has still served 1 page. Only after a
		// disconnect resets the machine does a connect log in again, making 2 posts.
		this.mService.startCommand(0, 1);
		this.assertNotified(R.string.notify_success, "com.lantalio.wisp.AUTHENTICATED");
		this.mService.startCommand(0, 2);
		this.wifi(NetworkInfo.State.CONNECTED);
		this.assertNothingDone(1);
		this.wifi(NetworkInfo.State.DISCONNECTED);
		this.wifi(NetworkInfo.State.CONNECTED);
		this.assertNotified(R.string.notify_success, "com.lantalio.wisp.AUTHENTICATED");
		assertEquals(2, this.mGateway.getPosts());
	}

	@Test
	public void wrongSecretFailsAfterTheRetries() throws Exception {
		// With the wrong secret every post is refused with 401, so the service posts once per
		// allowed attempt before the failure notice.
		this.mSettings.setSecret("not the gateway's secret");
		this.mService.startCommand(0, 1);
		this.assertNotified(R.string.notify_fail, "com.lantalio.wisp.CONTACT_ATT");
		assertEquals(this.mApp.getResources().getInteger(R.integer.default_retries), this.mGateway.getPosts());
	}

	@Test
	public void pageWithoutLoginFails() throws Exception {
		// This server answers 200 with an empty body. postLogin finds no login element and returns
		// null, and the failure notice follows once the retries run out.
		HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		plain.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		plain.start();
		PreferenceManager.getDefaultSharedPreferences(this.mApp).edit().putString(WispSettings.PROBE_URL,
				"http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + plain.getAddress().getPort()).commit();
		this.mService.startCommand(0, 1);
		this.assertNotified(R.string.notify_fail, "com.lantalio.wisp.CONTACT_ATT");
		plain.stop(0);
	}

	@Test
	public void asksForTermsUntilAccepted() throws Exception {
		// Unaccepted terms only notify, before any page is fetched. The start with acceptterms
		// saves the acceptance and logs in during that same call.
		this.mSettings.setAcceptTerms(false);
		this.mService.startCommand(0, 1);
		this.assertNotified(R.string.notify_acceptTC, "com.lantalio.wisp.ACCEPT_TERMS");
		assertEquals(0, this.mGateway.getPages());
		this.mService.withIntent(new Intent().putExtra("acceptterms", true)).startCommand(0, 2);
		this.assertNotified(R.string.notify_success, "com.lantalio.wisp.AUTHENTICATED");
	}

	@Test
	public void prepaidSimIsIneligible() throws Exception {
		// Any nonzero value is ineligible, and the gateway is never asked.
		PreferenceManager.getDefaultSharedPreferences(this.mApp).edit().putInt(WispSettings.PREPAID_SIM, 1).commit();
		this.mService.startCommand(0, 1);
		this.assertNotified(R.string.ineligible, "com.lantalio.wisp.INELIGIBLE");
		assertEquals(0, this.mGateway.getPages());
	}

	@Test
	public void otherSsidOrDisabledDoesNothing() throws Exception {
		// Neither Cafe nor the name with 2 appended equals the joined SSID, so no page is fetched.
		// After reset the default list matches again, and only the Disable flag stops the second
		// start.
		this.mSettings.setAllowedSSIDs("Cafe," + WispSettings.DEFAULT_ALLOWED_SSIDS + "2");
		this.mService.startCommand(0, 1);
		this.assertNothingDone(0);
		this.mSettings.reset();
		this.mSettings.setDisable(true);
		this.mService.startCommand(0, 2);
		this.assertNothingDone(0);
	}

	@Test
	public void settingsResetAndStateMachineStart() {
		this.mSettings.setRealm("other");
		this.mSettings.reset();
		assertEquals(WispSettings.DEFAULT_REALM, this.mSettings.getRealm());
		// A new machine starts idle. assertState in another state throws StateError, whose message
		// ends with the current state's number.
		WispStateMachine machine = new WispStateMachine();
		machine.assertState(machine.getInitialState());
		machine.moveToState(WispStateMachine.STATE_LOGGED_IN, null);
		try {
			machine.assertState(machine.getInitialState());
			throw new AssertionError("assertState passed in the wrong state");
		} catch (StateError e) {
			assertTrue(e.getMessage().endsWith(String.valueOf(WispStateMachine.STATE_LOGGED_IN)));
		}
	}
}
