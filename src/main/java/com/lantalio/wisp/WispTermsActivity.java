/*
 * Drives the user-facing screens of the Wisp service from a single activity. onCreate maps the
 * launching intent's action to a display state in mState, then configure switches on that state.
 * Depending on the state, it shows the terms-acceptance form, the ineligible notice, or a debug
 * panel. It can also hand a locator URL to another activity, or simply close. The terms form
 * rewrites "callback:" links into CallbackSpan instances that route clicks back through
 * onCallback. Accepting the terms sends WispService an intent carrying "acceptterms". mState is
 * written to the saved-instance bundle so the chosen state survives recreation.
 */
package com.lantalio.wisp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class WispTermsActivity extends Activity {
	protected final String						TAG					= "WispTermsActivity";
	/**
	 * Selects which configureFor method builds the screen; it is set from the intent action before
	 * configure runs.
	 */
	protected int								mState				= STATE_TERMS;
	protected static final String				DISPLAY_STATE_KEY	= "displaystate";
	/**
	 * Display states; configure switches on these ints and they are stored as plain ints in the
	 * saved bundle, so each must stay distinct.
	 */
	protected static final int					STATE_TERMS			= 0;
	protected static final int					STATE_AUTHENTICATING = 1;
	protected static final int					STATE_CONTACT_ATT	= 2;
	protected static final int					STATE_AUTHENTICATED	= 3;
	protected static final int					STATE_HOTSPOT_LOCATOR = 4;
	protected static final int					STATE_INELIGIBLE	= 5;
	protected static final int					STATE_DEBUG			= 6;

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            Bundle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// Window features must be requested before any content is set, and configure calls
		// setContentView, so this line has to stay ahead of configure.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String action = this.getIntent().getAction();
		// An intent without an action is treated as a launcher start, which leads to the hotspot
		// locator.
		if (action == null)
			action = Intent.ACTION_MAIN;

		Log.v(TAG, "action is: " + action);

		if (action.equals("com.lantalio.wisp.ACCEPT_TERMS"))
			mState = STATE_TERMS;
		else if (action.equals("com.lantalio.wisp.AUTHENTICATED"))
			mState = STATE_AUTHENTICATED;
		else if (action.equals(Intent.ACTION_MAIN))
			mState = STATE_HOTSPOT_LOCATOR;
		else if (action.equals("com.lantalio.wisp.CONTACT_ATT"))
			mState = STATE_CONTACT_ATT;
		else if (action.equals("com.lantalio.wisp.INELIGIBLE"))
			mState = STATE_INELIGIBLE;
		else if (action.equals("com.lantalio.wisp.DEBUG"))
			mState = STATE_DEBUG;
		else {
			Log
					.e(TAG, "WispError: Unknown action in activity: "
							+ action);
			// Any unrecognised action falls back to the terms form rather than leaving the screen
			// empty.
			mState = STATE_TERMS;
		}

		// Configure the controls
		this.configure();
	}

	/**
	 * Restore the instance of the state
	 * 
	 * @param savedInstanceState
	 *            the state to be restored
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Android calls this after onCreate, so configure has already run with the action's state;
		// a restored mState is only carried into the next save and does not rebuild the screen.
		if (savedInstanceState.containsKey(DISPLAY_STATE_KEY))
			mState = savedInstanceState.getInt(DISPLAY_STATE_KEY);
	}

	/**
	 * Initialize the state of the controls and TextViews for the form based on
	 * the state of the system at the time this activity is called
	 */
	protected void configure() {
		int orientation = this.getResources().getConfiguration().orientation;
		LayoutInflater factory = this.getLayoutInflater();
		switch (mState) {
			case STATE_AUTHENTICATED:
				// Our service has already detected that we have authenticated, so just
				// close this up
				this.finish();
				break;
			// The contact and ineligible states share one layout and behaviour.
			case STATE_CONTACT_ATT:
				this.configureForIneligible(factory, orientation);
				break;
			case STATE_INELIGIBLE:
				this.configureForIneligible(factory, orientation);
				break;
			case STATE_HOTSPOT_LOCATOR:
				this.configureForLocator(factory, orientation);
				break;
			case STATE_TERMS:
				this.configureForTerms(factory, orientation);
				break;
			case STATE_DEBUG:
				this.configureForDebug(factory, orientation);
				break;
			// Reachable only when mState holds a value outside the constants, such as an
			// unexpected saved value.
			default:
				Log.e(TAG, "WispError: Unknown action in activity: "
						+ mState);
				this.configureForTerms(factory, orientation);
				break;
		}
	}

	/**
	 * Simply initializes the options that will appear on the debug menu
	 */
	private void configureForDebug(LayoutInflater factory, int orientation) {
		this.setContentView(R.layout.temp_settings);
		// If the package lookup fails, the exception is swallowed and the build label keeps
		// whatever text the layout gives it.
		try {
			TextView buildText = (TextView) this
					.findViewById(R.id.deviceManufacturerBuild);
			buildText.setText(String.format("[Build (%s)]",
										getPackageManager().getPackageInfo(
													this.getPackageName(), 0).versionName));
		} catch (Exception e) {
		}
		final CheckBox debugChk = (CheckBox) this.findViewById(R.id.debugText);
		final CheckBox loadChk = (CheckBox) this
				.findViewById(R.id.loadOnStartup);
		final Button forceStartButton = (Button) this
				.findViewById(R.id.forceStart);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		// Initialize the control values
		loadChk.setChecked(WispBootReceiver.getShouldStartService(this));
		// Initial check states are applied before the listeners are attached, so showing the
		// stored values does not write them back.
		debugChk.setChecked(prefs.getBoolean("Debug", false));

		debugChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each toggle is committed to the "Debug" preference at once, so the value
				// persists even if the activity is killed.
				PreferenceManager.getDefaultSharedPreferences(
						WispTermsActivity.this).edit().putBoolean("Debug",
						isChecked).commit();
			}
		});

		loadChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Writes the same START_SERVICE key the boot receiver reads, so the change takes
				// effect at the next boot.
				PreferenceManager.getDefaultSharedPreferences(
						WispTermsActivity.this).edit().putBoolean(
						ISettings.START_SERVICE, isChecked).commit();
			}
		});
		
		forceStartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Starts the service immediately, whatever the start-service preference says.
				WispBootReceiver.startService(WispTermsActivity.this);
			}
		});
	}

	/**
	 * Configure the display such that the user can accept or reject terms
	 */
	protected void configureForTerms(LayoutInflater factory, int orientation) {
		Log.d(TAG, "Configuring for terms");
		View layout = factory.inflate(R.layout.agree, null);
		this.setContentView(layout);

		// Set the custom html with the text on the main body class
		try {
			TextView t = (TextView) this.findViewById(R.id.TermsText);
			// The body text is HTML; if loading or parsing it fails, the error is printed and the
			// rest of the form is still set up.
			t.setText(Html.fromHtml(getString(R.string.access_body)));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		TextView termsText = (TextView) this.findViewById(R.id.termsTextView);

		// Copy the URL spans from HTML to the spannable string
		Spanned val = Html.fromHtml(getString(R.string.accept_terms));
		// The copy is needed because replacing spans requires a mutable SpannableString. Because
		// toString drops every span, each span is re-attached in the loop below.
		SpannableString text = new SpannableString(val.toString());
		// Asking for Object.class returns every span kind, not just links, so bold and other
		// styling survive the copy.
		Object[] spans = val.getSpans(0, val.length(), Object.class);
		for (Object o : spans) {
			int start = val.getSpanStart(o);
			int end = val.getSpanEnd(o);
			int flags = val.getSpanFlags(o);
			// If a URL span has the callback protocol, replace by a callback
			// span
			if (o instanceof URLSpan) {
				URLSpan urlSpan = (URLSpan) o;
				// For example, a link to "callback:abc" becomes a CallbackSpan holding "abc";
				// every other URL keeps its URLSpan.
				if (urlSpan.getURL().startsWith(CallbackSpan.PREFIX)) {
					o = new CallbackSpan(urlSpan.getURL());
				}
			}
			// The same start, end and flags are reused, so each span covers exactly the text it
			// covered in the parsed HTML.
			text.setSpan(o, start, end, flags);
		}
		termsText.setText(text);
		termsText.setLinksClickable(true);
		// Without LinkMovementMethod the TextView does not dispatch clicks to the spans, and
		// neither URL nor callback links would respond.
		termsText.setMovementMethod(LinkMovementMethod.getInstance());

		final Button okButton = (Button) this.findViewById(R.id.okButton);
		// OK stays disabled until the agree box is ticked.
		okButton.setEnabled(false);
		final CheckBox agreeBox = (CheckBox) this
				.findViewById(R.id.agreeCheckBox);
		agreeBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The button mirrors the box on every click, so unticking the box disables OK
				// again.
				okButton.setEnabled(agreeBox.isChecked());
			}
		});

		// Clicking 'Cancel' should simply close the window
		Button cancelButton = (Button) this.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// "ok" with the terms forces an authentication attempt.
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent startIntent = new Intent();
				// The intent names the service class directly and carries "acceptterms"; the
				// activity finishes right after sending it.
				startIntent.setClass(WispTermsActivity.this, WispService.class);
				startIntent.putExtra("acceptterms", true);
				startService(startIntent);
				finish();
			}
		});
	}

	public void finish() {
		// The log line runs after super.finish, so it is written on every finish path, including
		// those started by the button listeners.
		super.finish();
		Log.d(TAG, "Finishing");
	}

	/**
	 * Displays a warning to the user that their phone is ineligible.
	 */
	protected void configureForIneligible(LayoutInflater factory,
			int orientation) {
		Log.d(TAG, "Configuring for ineligible");
		// Used for both the contact and ineligible states; the only action offered is the exit
		// button, which finishes the activity.
		View layout = factory.inflate(R.layout.ineligible, null);
		this.setContentView(layout);
		Button exitButton = (Button) this.findViewById(R.id.exitButton);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Configure the display such that the error message for a failure appears.
	 * The configuration is identical to the ineligible configuration.
	 */
	protected void configureForFailure(LayoutInflater factory, int orientation) {
		Log.d(TAG, "Configuring for failure");
		View layout = factory.inflate(R.layout.ineligible, null);
		this.setContentView(layout);
		Button exitButton = (Button) this.findViewById(R.id.exitButton);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Display a locator giving the user the wifi hotspots.  Immediately close this
	 * application after sending an intent to a browser that will display those locators.
	 * 
	 * @param factory
	 * @param orientation
	 */
	protected void configureForLocator(LayoutInflater factory, int orientation) {
		Log.d(TAG, "Configuring for locator");
		// Send the view intent that tells the android system to open a new web browser
		// using the locator
		String base = this.getResources().getString(R.string.default_wifi_locator);
		// The locator address comes from the default_wifi_locator string resource. Whichever
		// activity handles ACTION_VIEW for that URI opens it, and this activity finishes at once
		// without setting a content view.
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(base));
		startActivity(launchBrowser);
		this.finish();		
	}

	/**
	 * Save the current display state.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores mState under DISPLAY_STATE_KEY, where onRestoreInstanceState looks for it.
		outState.putInt(DISPLAY_STATE_KEY, mState);
	}

	/**
	 * Method called whenever the activity is no longer visible.
	 */
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Called when a callback link is clicked.
	 * 
	 * @param data
	 *            The data following the callback protocol.
	 */
	protected void onCallback(String data) {
		// The callback data is parsed as a URI and viewed by whatever activity handles it; if none
		// can, startActivity throws ActivityNotFoundException.
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri u = Uri.parse(data);
		i.setData(u);
		this.startActivity(i);
	}

	/**
	 * A clickable span that keeps the text after the callback prefix and passes it to the
	 * enclosing activity's onCallback on click.
	 */
	private final class CallbackSpan extends ClickableSpan {
		public static final String PREFIX = "callback:";
		private String m_data;

		public CallbackSpan(String url) {
			// The prefix is stripped only when present; for example "callback:abc" stores "abc",
			// while a URL without the prefix is stored whole.
			int suffixOffset = 0;

			// Parse the contents of the string.
			if (url.startsWith(PREFIX))
				suffixOffset = PREFIX.length();
			m_data = url.substring(suffixOffset);
		}

		public void onClick(View widget) {
			// The click is routed through the outer activity, so changing onCallback changes every
			// callback link.
			WispTermsActivity.this.onCallback(m_data);
		}
	}

	class LocalServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			Log.v(TAG, "Class: " + service.getClass().getName());
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}
	}

}
