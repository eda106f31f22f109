/*
 * Checks the ways WispService gets started. The WispStarter launcher activity and the boot
 * broadcast both start it with the startup extra set. The boot receiver starts nothing when the
 * START_SERVICE preference is false.
 */
package com.lantalio.wisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WispStartTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	private void assertServiceStarted() {
		Intent started = shadowOf(this.mApp).getNextStartedService();
		assertEquals("com.lantalio.wisp.WispService", started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("startup", false));
	}

	@Test
	public void launcherStartsService() {
		Robolectric.buildActivity(WispStarter.class).setup();
		this.assertServiceStarted();
	}

	@Test
	public void bootStartsServiceByManifestDefault() {
		// Sent as a broadcast with the package set, so the receiver declared in the manifest gets
		// it. With no preference stored, the default is to start.
		this.mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(this.mApp.getPackageName()));
		shadowOf(this.mApp.getMainLooper()).idle();
		this.assertServiceStarted();
	}

	@Test
	public void bootHonoursStartServiceOff() {
		PreferenceManager.getDefaultSharedPreferences(this.mApp).edit()
				.putBoolean(ISettings.START_SERVICE, false).commit();
		// Called directly on a new receiver, so only its preference check is exercised and not the
		// broadcast path.
		new WispBootReceiver().onReceive(this.mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(this.mApp).getNextStartedService());
	}
}
