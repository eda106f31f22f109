/*
 * Runs the hotspot login as a started, sticky service. A start command or a Wi-Fi connect
 * broadcast calls login, which checks the settings and the connected SSID. Only from the idle
 * state does it move the state machine to logging in and post a LoginMessage to the worker thread.
 * There postLogin fetches the probe page and posts the login, and the message hands the status
 * back through the main-thread Handler to onLoginResult. That method notifies success, reposts the
 * message after a delay, or returns to idle and notifies failure. A Wi-Fi disconnect resets the
 * machine, so the next connect logs in again.
 */
package com.lantalio.wisp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import com.lantalio.wisp.state.WispStateMachine;
import com.lantalio.wisp.thread.AbstractWorkMessage;
import com.lantalio.wisp.thread.BackgroundWorker;

/**
 * The background service that logs the phone in to allowed Wi-Fi hotspots.
 * On each start, and whenever Wi-Fi connects, it reads the gateway's login page
 * and posts the MAC authentication login on its worker thread.
 */
public class WispService extends Service {
	private static final String TAG = "WispService";
	/**
	 * Name of the element in the gateway page whose text is the seed that goes into the login
	 * post.
	 */
	protected static final String SEED = "Seed";
	private static final int NOTIFICATION_ID = 1;

	private WispSettings mSettings;
	private WispStateMachine mStateMachine;
	private BackgroundWorker mWorker;
	private Handler mHandler;
	/**
	 * Failed attempts of the current login: set to 0 when login starts a new one and counted up in
	 * onLoginResult, so retries of the same login keep adding to it.
	 */
	private int mFailures;

	/**
	 * Logs in when Wi-Fi connects, and forgets the login when it disconnects.
	 */
	private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Any state other than connected counts as losing the network, connecting included.
			// The machine drops back to idle so that a later connect passes login's idle check and
			// logs in again.
			if (info.isConnected())
				WispService.this.login();
			else
				mStateMachine.moveToState(mStateMachine.getInitialState(), info.getState());
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		this.mSettings = new WispSettings(this);
		this.mStateMachine = new WispStateMachine();
		this.mHandler = new Handler();
		// mSettings, mStateMachine, mHandler and the running worker are all used by login, so they
		// are set up before the receiver that can call it is registered.
		this.mWorker = new BackgroundWorker();
		this.mWorker.start();
		this.registerReceiver(this.mWifiReceiver, new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The terms screen restarts the service with this extra once the user agreed. It is saved
		// before login, so the same start goes on to log in. The null check covers a sticky
		// restart, which passes no intent.
		if (intent != null && intent.getBooleanExtra("acceptterms", false))
			this.mSettings.setAcceptTerms(true);
		this.login();
		// START_STICKY has the system recreate the service after it is killed and call this again
		// with a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		this.unregisterReceiver(this.mWifiReceiver);
		// The receiver is unregistered before the worker stops, so no Wi-Fi broadcast can reach
		// login once the worker is gone.
		this.mWorker.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Try to log in to the hotspot that Wi-Fi is connected to, if it is allowed
	 * and this phone may use it.
	 */
	protected void login() {
		if (this.mSettings.getDisable())
			return;
		WifiManager wifi = (WifiManager) this.getSystemService(WIFI_SERVICE);
		// getSSID gives the name wrapped in double quotes, so "WispHotspot" becomes WispHotspot
		// here and can match an entry of the list.
		String ssid = wifi.getConnectionInfo().getSSID().replace("\"", "");
		// The list is split on commas with no trimming, so only exact names match. With "Cafe,
		// WispHotspot" the entry " WispHotspot" never matches.
		if (!Arrays.asList(this.mSettings.getAllowedSSIDs().split(",")).contains(ssid)) {
			Log.v(TAG, "Not an allowed hotspot: " + ssid);
			return;
		}
		// The checks run in this order. An ineligible SIM or unaccepted terms only notify and
		// never reach the gateway. Only an idle machine starts a login, so a start or connect
		// while logging in or logged in does nothing.
		if (this.mSettings.getPrePaidSim() != 0)
			this.showNotification(R.string.ineligible, "com.lantalio.wisp.INELIGIBLE");
		else if (!this.mSettings.getAcceptTerms())
			this.showNotification(R.string.notify_acceptTC, "com.lantalio.wisp.ACCEPT_TERMS");
		else if (this.mStateMachine.inState(this.mStateMachine.getInitialState())) {
			this.mStateMachine.moveToState(WispStateMachine.STATE_LOGGING_IN, ssid);
			this.mFailures = 0;
			this.mWorker.postMessage(new LoginMessage());
		}
	}

	/**
	 * Read the gateway's login page and post the login to it. Runs on the worker thread.
	 * @return the HTTP status of the login post, <code>null</code> if it could not be made
	 */
	protected Integer postLogin() {
		// The Debug preference is passed as the verbose flag to every parsing and post-building
		// call below.
		boolean verbose = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Debug", false);
		// Plain sockets only: the platform's own org.apache.http.conn.ssl classes hide the
		// ones that HttpClient's default SSL socket factory needs.
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(
				new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build()) {
			// A new client is built and closed for each attempt. The probe page is read first: its
			// LoginURL element yields the MAC address and its Seed element the seed, and both go
			// with the secret and realm into the post.
			String content = WispUtilities.getStringContents(client.execute(
					new HttpGet(this.mSettings.getProbeUrl())).getEntity());
			String mac = WispUtilities.parseMacAddress(WispUtilities.parseContent(
					content, WispUtilities.LOGIN_URL, verbose));
			String seed = WispUtilities.parseContent(content, SEED, verbose);
			// Only the status code of the post is kept. Any exception or WispError, such as a page
			// with no login element, becomes null, which onLoginResult counts as a failed attempt.
			return client.execute(WispUtilities.getWayportPost(client, content, mac, seed,
					this.mSettings.getSecret(), this.mSettings.getRealm(), verbose))
					.getStatusLine().getStatusCode();
		} catch (Exception | WispError e) {
			Log.e(TAG, "Login failed: " + e);
			return null;
		}
	}

	/**
	 * Tell the outcome of a login, or try again until the retries run out.
	 * @param status the HTTP status of the login post, <code>null</code> if there was none
	 */
	protected void onLoginResult(Integer status) {
		// Only a 200 counts as logged in; any other status, and null, is a failed attempt.
		if (status != null && status == HttpStatus.SC_OK) {
			this.mStateMachine.moveToState(WispStateMachine.STATE_LOGGED_IN, status);
			this.showNotification(R.string.notify_success, "com.lantalio.wisp.AUTHENTICATED");
		} else if (++this.mFailures < this.getResources().getInteger(R.integer.default_retries)) {
			// mFailures is incremented before the comparison. With a retry count of 3, attempts 1
			// and 2 are retried after the delay and the third fails for good, so at most 3 posts
			// are made in all.
			Log.v(TAG, "Login attempt " + this.mFailures + " failed (" + status + "), retrying");
			this.mWorker.postMessageDelayed(new LoginMessage(),
					this.getResources().getInteger(R.integer.default_retry_delay));
		} else {
			// Back to idle, so the next start or Wi-Fi connect begins a fresh login with mFailures
			// reset.
			this.mStateMachine.moveToState(this.mStateMachine.getInitialState(), status);
			this.showNotification(R.string.notify_fail, "com.lantalio.wisp.CONTACT_ATT");
		}
	}

	/**
	 * Show a notification that opens the terms activity with the given action.
	 * @param message the text to show
	 * @param action the action that the activity is opened with
	 */
	protected void showNotification(int message, String action) {
		// Every notification opens WispTermsActivity, and the action decides which screen it
		// shows.
		Intent intent = new Intent(action);
		intent.setClass(this, WispTermsActivity.class);
		// All notifications share NOTIFICATION_ID, so each replaces the one before, and
		// auto-cancel removes it once tapped.
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(this.getString(R.string.app_name))
				.setContentText(this.getString(message))
				.setContentIntent(PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.build();
		((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).notify(
				NOTIFICATION_ID, notification);
	}

	/**
	 * The login work: posts the login on the worker thread, then hands its
	 * status to the service on the main thread.
	 */
	private class LoginMessage extends AbstractWorkMessage {
		LoginMessage() {
			super(WispService.this.mHandler);
		}

		@Override
		public Runnable getWork() {
			return new Runnable() {
				public void run() {
					// Runs on the worker thread. The status, or null, is stored on the message for
					// getResultMessage to read.
					LoginMessage.this.setResult(WispService.this.postLogin());
				}
			};
		}

		@Override
		public Runnable getResultMessage() {
			return new Runnable() {
				public void run() {
					// The cast matches what getWork stored: an Integer, or null when no post was
					// made.
					WispService.this.onLoginResult((Integer) LoginMessage.this.getResult());
				}
			};
		}
	}
}
