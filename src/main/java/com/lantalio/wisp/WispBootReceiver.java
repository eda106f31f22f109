/*
 * Decides at boot whether to launch WispService and, if so, launches it. The decision reads a
 * boolean from the default shared preferences under ISettings.START_SERVICE, falling back to the
 * manifest meta-data flag "ServiceDefault" when the user never set one. Both static helpers are
 * public, and WispTermsActivity's debug screen also uses them to show the current choice and to
 * force a start.
 */
package com.lantalio.wisp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * A receiver that is called when the phone is booted.
 * This simply starts the service if the start-service preference is on.
 */
public class WispBootReceiver extends BroadcastReceiver {
	private static final String TAG = "WispBootReceiver";

	/**
	 * Simply initialize the boot service if the user has
	 * requested that this be done.
	 */
	public void onReceive(Context context, Intent intent) {

		// Only start the service if the preference (or manifest default) allows it
		if (WispBootReceiver.getShouldStartService(context))
			WispBootReceiver.startService(context);
		else
			Log.d(
					TAG,
					"Not starting service.  To start the service, change the "
					+ "boot preferences and reboot");
	}
	
	/**
	 * Retrieve whether the service should start
	 * @param context the context to be used to retrieve shared preferences
	 * @return <code>true</code> if the service should start automatically
	 */
	public static boolean getShouldStartService(Context context) {
		boolean startService = false;
		try { 
			// see if the flag is set
			boolean manifestValue = context.getPackageManager().getApplicationInfo(context.getPackageName(), 
								PackageManager.GET_META_DATA).metaData.getBoolean("ServiceDefault");
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// A stored preference always wins over the manifest value; the manifest value matters
			// only while the key is absent.
			startService = settings.getBoolean(ISettings.START_SERVICE, manifestValue);
		} catch (Exception e) {
			// Any failure leaves startService at false, so a lookup error means the service is not
			// started.
			e.printStackTrace();
		}
		return startService;
	}
	
	/**
	 * Start the service
	 * @param context the context to use in order to start the service
	 */
	public static void startService(Context context) {
		Intent startIntent = new Intent();
		// An explicit component with a fixed package name, so the intent reaches WispService
		// without any intent-filter matching.
		ComponentName serviceComp =
			new ComponentName("com.lantalio.wisp", 
					"com.lantalio.wisp.WispService");
		startIntent.setComponent(serviceComp);
		// The "startup" extra is the same flag WispStarter sends, so the service receives an
		// identical request from either path.
		startIntent.putExtra("startup", true);
		Log.v(TAG, "Starting Wisp Service");
		context.startService(startIntent);
	}
}
