/*
 * Declares the settings contract for the Wisp service: paired getters and setters for a disable
 * flag, terms acceptance, the allowed SSID list, the realm and the secret, plus a read-only
 * prepaid SIM value and a reset. Implementations decide where the values are stored.
 */
package com.lantalio.wisp;

/**
 * A simple settings abstraction for the Wisp service.
 */
public interface ISettings {
	/**
	 * Key of the boolean shared preference that WispBootReceiver.getShouldStartService reads and
	 * that the load-on-startup checkbox in WispTermsActivity writes; no method of this interface
	 * reads or writes it.
	 */
	public static final String START_SERVICE = "StartService";
	
	/**
	 * Retrieve whether the service is disabled or not
	 * @return the status 
	 */
	public boolean getDisable();
	
	/**
	 * Determine whether the user has accepted the terms
	 * @return the status of the terms
	 */
	public boolean getAcceptTerms();
	
	/**
	 * Retrieve the list of SSIDs that should be allowed for hotspot 
	 * authentication.
	 * @return the SSIDs that are allowed
	 */
	public String getAllowedSSIDs();
	
	/**
	 * Retrieve the realm to be used for this device
	 * @return the realm to use
	 */
	public String getRealm();
	
	/**
	 * Retrieve the secret used to generate the md5 hash for MAC authentication
	 * @return the secret to be used for MAC authentication
	 */
	public String getSecret();
	
	/**
	 * Retrieve the prepaid SIM setting
	 * @return the prepaid SIM value
	 */
	public int getPrePaidSim();
	
	/**
	 * Reset all settings to their defaults
	 */
	public void reset();
	
	/**
	 * Set whether the user has accepted the terms or not
	 * @param accepted <code>true</code> if the user has accepted the terms
	 */
	public void setAcceptTerms(boolean accepted);
	
	/**
	 * Counterpart of getDisable; a value set here is what getDisable is expected to report
	 * afterwards.
	 */
	public void setDisable(boolean disable);
	
	/**
	 * Set the list of SSIDs that should be allowed for hotspot 
	 * authentication.
	 * @param allowedSSIDs the SSIDs that are allowed
	 */
	public void setAllowedSSIDs(String allowedSSIDs);
	
	/**
	 * Set the realm to use when creating MAC Authentication string.
	 * @param realm the new realm
	 */
	public void setRealm(String realm);
	
	/**
	 * Set the md5 secret used for MAC authentication
	 * @param secret the secret to use for MAC authentication
	 */
	public void setSecret(String secret);

}
