/*
 * Reads and writes the service's settings in the default shared preferences, one key per setting.
 * Each getter falls back to a fixed default when its key is absent. Setters commit each change at
 * once, and reset removes every key, so each getter returns its default again.
 */
package com.lantalio.wisp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The Wisp service's settings, kept in the default shared preferences.
 */
public class WispSettings implements ISettings {
	public static final String DISABLE = "Disable";
	public static final String ACCEPT_TERMS = "AcceptTerms";
	public static final String ALLOWED_SSIDS = "AllowedSSIDs";
	public static final String REALM = "Realm";
	public static final String SECRET = "Secret";
	public static final String PREPAID_SIM = "PrePaidSim";
	public static final String PROBE_URL = "ProbeUrl";
	protected static final String DEFAULT_ALLOWED_SSIDS = "WispHotspot";
	protected static final String DEFAULT_REALM = "wisp";
	protected static final String DEFAULT_SECRET = "wisp-secret";
	protected static final String DEFAULT_PROBE_URL = "http://www.example.com/";
	/**
	 * These are the keys reset removes; a setting left out of this array keeps its value across a
	 * reset.
	 */
	private static final String[] KEYS = { DISABLE, ACCEPT_TERMS, ALLOWED_SSIDS, REALM,
			SECRET, PREPAID_SIM, PROBE_URL };

	private final SharedPreferences mPrefs;

	/**
	 * Constructor.
	 * @param context the context whose default shared preferences hold the settings
	 */
	public WispSettings(Context context) {
		this.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getDisable() {
		return this.mPrefs.getBoolean(DISABLE, false);
	}

	public boolean getAcceptTerms() {
		return this.mPrefs.getBoolean(ACCEPT_TERMS, false);
	}

	/**
	 * A comma-separated list of exact network names; the service does not trim spaces around them.
	 */
	public String getAllowedSSIDs() {
		return this.mPrefs.getString(ALLOWED_SSIDS, DEFAULT_ALLOWED_SSIDS);
	}

	public String getRealm() {
		return this.mPrefs.getString(REALM, DEFAULT_REALM);
	}

	public String getSecret() {
		return this.mPrefs.getString(SECRET, DEFAULT_SECRET);
	}

	public int getPrePaidSim() {
		// 0 means eligible, and the service refuses to log in for any other value. This class has
		// no setter for it, so it is written straight to the preferences.
		return this.mPrefs.getInt(PREPAID_SIM, 0);
	}

	/**
	 * Retrieve the address whose answer is the hotspot gateway's login page
	 * @return the probe address
	 */
	public String getProbeUrl() {
		return this.mPrefs.getString(PROBE_URL, DEFAULT_PROBE_URL);
	}

	public void reset() {
		SharedPreferences.Editor editor = this.mPrefs.edit();
		for (String key : KEYS)
			editor.remove(key);
		// commit writes before returning, so the next read sees the defaults.
		editor.commit();
	}

	public void setAcceptTerms(boolean accepted) {
		this.mPrefs.edit().putBoolean(ACCEPT_TERMS, accepted).commit();
	}

	public void setDisable(boolean disable) {
		this.mPrefs.edit().putBoolean(DISABLE, disable).commit();
	}

	public void setAllowedSSIDs(String allowedSSIDs) {
		this.mPrefs.edit().putString(ALLOWED_SSIDS, allowedSSIDs).commit();
	}

	public void setRealm(String realm) {
		this.mPrefs.edit().putString(REALM, realm).commit();
	}

	public void setSecret(String secret) {
		this.mPrefs.edit().putString(SECRET, secret).commit();
	}
}
