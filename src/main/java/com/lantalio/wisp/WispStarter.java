/*
 * Launcher-style activity that sends WispService the same explicit start intent as
 * WispBootReceiver.startService. Unlike the boot path, it ignores the start-service preference and
 * always starts the service. It sets no content view and does not call finish itself.
 */
package com.lantalio.wisp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Simple activity that starts the WISP service.
 */
public class WispStarter extends Activity {
	private static String TAG = "WispStarter";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent startIntent = new Intent();
		ComponentName serviceComp =
			new ComponentName("com.lantalio.wisp", 
					"com.lantalio.wisp.WispService");
		startIntent.setComponent(serviceComp);
		// Marks the request as a startup request, matching the boot receiver's intent.
		startIntent.putExtra("startup", true);
		Log.v(TAG, "Starting Wisp Service");
		startService(startIntent);
	}
}
