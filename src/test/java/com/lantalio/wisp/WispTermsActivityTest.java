/*
 * Opens WispTermsActivity with each action the service's notifications use, plus ACTION_MAIN, a
 * debug action and an unknown one. Each test checks which screen shows and what the activity
 * starts or finishes. Everything runs synchronously under Robolectric; started activities and
 * services are only recorded and read back through the shadow.
 */
package com.lantalio.wisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WispTermsActivityTest {

	private static ActivityController<WispTermsActivity> open(String action) {
		// setup runs the activity through create, start and resume, so its views exist when the
		// tests read them.
		return Robolectric.buildActivity(WispTermsActivity.class, new Intent(action)).setup();
	}

	@Test
	public void termsOkOnlyWhileAgreedStartsServiceAndCloses() {
		WispTermsActivity activity = open("com.lantalio.wisp.ACCEPT_TERMS").get();
		String body = ((TextView) activity.findViewById(R.id.TermsText)).getText().toString();
		assertTrue(body.startsWith("Wi-Fi hotspot access\nOnce you accept"));
		TextView ok = activity.findViewById(R.id.okButton);
		CheckBox agree = activity.findViewById(R.id.agreeCheckBox);
		// OK follows the checkbox: disabled at first, enabled after one click, disabled again
		// after a second. The third click leaves it enabled for the final press.
		assertFalse(ok.isEnabled());
		agree.performClick();
		assertTrue(ok.isEnabled());
		agree.performClick();
		assertFalse(ok.isEnabled());
		agree.performClick();
		ok.performClick();
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(WispService.class.getName(), started.getComponent().getClassName());
		// The service is started with acceptterms, which onStartCommand saves before it logs in.
		assertTrue(started.getBooleanExtra("acceptterms", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelAndUnknownActionShowTerms() {
		// An action the activity does not know falls back to the terms screen, and cancel finishes
		// without starting the service.
		WispTermsActivity activity = open("com.lantalio.wisp.UNKNOWN").get();
		assertNotNull(activity.findViewById(R.id.okButton));
		activity.findViewById(R.id.cancelButton).performClick();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void callbackLinkOpensItsAddress() {
		WispTermsActivity activity = open("com.lantalio.wisp.ACCEPT_TERMS").get();
		TextView terms = activity.findViewById(R.id.termsTextView);
		Spanned text = (Spanned) terms.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		// The terms text holds exactly one link, and clicking it must open its address through
		// ACTION_VIEW.
		assertEquals(1, links.length);
		links[0].onClick(terms);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.example.com/terms", view.getDataString());
	}

	@Test
	public void ineligibleAndContactScreensExit() {
		// INELIGIBLE and CONTACT_ATT both show the ineligible text and close on exit.
		for (String action : new String[] { "com.lantalio.wisp.INELIGIBLE", "com.lantalio.wisp.CONTACT_ATT" }) {
			WispTermsActivity activity = open(action).get();
			assertEquals(activity.getString(R.string.ineligible),
					((TextView) activity.findViewById(R.id.ineligibleTextView)).getText().toString());
			activity.findViewById(R.id.exitButton).performClick();
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void mainOpensLocatorAndCloses() {
		// ACTION_MAIN shows no screen of its own: it opens the default_wifi_locator address and
		// finishes.
		WispTermsActivity activity = open(Intent.ACTION_MAIN).get();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(activity.getString(R.string.default_wifi_locator), view.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void authenticatedCloses() {
		assertTrue(open("com.lantalio.wisp.AUTHENTICATED").get().isFinishing());
	}

	@Test
	public void debugScreenSetsPrefsAndForcesStart() {
		// The debug screen starts with load-on-startup checked, and unchecking it clears the boot
		// receiver's start flag. Clicking debugText turns on the Debug preference, which postLogin
		// passes as verbose. forceStart starts the service with the startup extra.
		WispTermsActivity activity = open("com.lantalio.wisp.DEBUG").get();
		assertEquals("[Build (1.0)]",
				((TextView) activity.findViewById(R.id.deviceManufacturerBuild)).getText().toString());
		CheckBox load = activity.findViewById(R.id.loadOnStartup);
		assertTrue(load.isChecked());
		load.performClick();
		activity.findViewById(R.id.debugText).performClick();
		assertFalse(WispBootReceiver.getShouldStartService(activity));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Debug", false));
		activity.findViewById(R.id.forceStart).performClick();
		assertTrue(shadowOf(activity).getNextStartedService().getBooleanExtra("startup", false));
	}

	@Test
	public void displayStateKeptOnRecreate() {
		ActivityController<WispTermsActivity> controller = open("com.lantalio.wisp.ACCEPT_TERMS");
		// mState is set straight on the field to a value the ACCEPT_TERMS action would not give,
		// so a match after recreate shows it came from saved state.
		controller.get().mState = WispTermsActivity.STATE_INELIGIBLE;
		assertEquals(WispTermsActivity.STATE_INELIGIBLE, controller.recreate().get().mState);
	}
}
