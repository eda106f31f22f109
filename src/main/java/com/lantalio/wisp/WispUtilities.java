/*
 * Collects static helpers used around hotspot login. One group reads an HTTP entity into a string
 * and pulls the LoginURL and MAC address out of a response. Another builds the login POST, whose
 * password is the MD5 of MAC, seed and secret. The rest check airplane mode, resolve a host to a
 * packed int address, and convert between hex strings and AES-encrypted bytes. Everything is
 * stateless apart from the one read buffer shared by getStringContents. Parse and cipher failures
 * are reported by throwing WispError rather than returning null.
 */
package com.lantalio.wisp;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Utility methods for hotspot authentication, response parsing and hex/AES helpers.
 */
public class WispUtilities {
	private static final String TAG = "WispUtilities";
	/**
	 * Uppercase digit table that appendHex indexes by nibble value 0 to 15.
	 */
	private static final String HEX = "0123456789ABCDEF";
	/**
	 * Matched by plain substring search, so the first occurrence anywhere in the input is used.
	 */
	private static final String MAC_PARAM_NAME = "MacAddr";
	protected static final String DIVIDER = "----------------------------------------------";
	protected static final String PASSWORD = "password";
	protected static final String USERNAME = "username";
	/**
	 * The escaped ampersand as it appears inside the LoginURL element. It ends the MAC value and
	 * is turned back into a plain & in the post parameters.
	 */
	protected static final String AMPERSAND = "&amp;";
	/**
	 * Element name whose contents getWayportPost takes as the login URL with its query.
	 */
	protected static final String LOGIN_URL = "LoginURL";
	/**
	 * A single class-wide buffer that every getStringContents call reads into, 2048 chars at a
	 * time.
	 */
	private static final char[] BUFFER = new char[2048];
	
	/**
	 * Determine if airplane mode is set to on
	 * @return <code>true</code> if airplane mode is off
	 */
    public static boolean isAirplaneModeOff(Context context) {
    	// A missing setting defaults to 0 and so counts as off; any nonzero value counts as on.
    	return Settings.System.getInt(
				context.getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, 0) == 0;

    }

	
	/**
	 * Retrieve an array of characters from an entity
	 * @param input the entity from which the contents will be retrieved
	 * @return the data retrieved from the context as a string.  <code>null</code>
	 * 			if data could not be retrieved
	 */
	public static String getStringContents(HttpEntity input) {
		StringBuilder out = new StringBuilder();
		// The content is decoded as UTF-8 whatever charset the entity declares. The
		// try-with-resources closes the reader and its stream on every path.
		try (Reader in = new InputStreamReader(input.getContent(), "UTF-8")) {
			for (;;) {
					// read returns -1 only at end of stream; chunks are appended until then, so a
					// short read just loops again.
					int rsz = in.read(BUFFER, 0, BUFFER.length);
					if (rsz >= 0)
						out.append(BUFFER, 0, rsz);
					
					if (rsz < 0)
						break;
			}
		}
		catch (java.io.IOException e) {
			Log.v(TAG, "Got exception: " + e.getMessage());
			// Whatever was read before the failure is discarded, so callers must handle null.
			return null;
		}
		return out.toString();
	}
	
	/**
	 * Retrieve the contents between the two elements as defined in the string
	 * 
	 * @param xmlInput the input to be parsed
	 * @param xmlName the name of the key within the XML statement
	 * @return the string between the two elements in the XML.  For example, if
	 * 		the input file contained <code>&lt;key&gt;value&lt;/key&gt;</code> and
	 * 		the value of <code>xmlName</code> was "key", then this method would return
	 * 		"value"
	 * @throws WispError if the string splitting failed
	 */
	public static String parseContent(String xmlInput, String xmlName, boolean verbose) {
		if (verbose)
			Log.d(TAG, "Parsing content for <" + xmlName + "> from: " + xmlInput);
		
		// Determine the various items
		String openTag = "<" + xmlName + ">";
		String closeTag = "</" + xmlName + ">";
		// Both tags act as regular expressions. Without a limit, split drops trailing empty parts
		// but keeps a leading one. So a tag at the very start still yields two parts, while a
		// missing tag, a repeated tag, or nothing after the tag gives a different count.
		String[] split = xmlInput.split(openTag);
		if (split.length != 2)
			throw new WispError("Unexpected split size on " + openTag + ": " + split.length);
		// Limit -1 keeps the trailing empty part. For example, "<a><key>v</key></a>" with "key"
		// splits to "<a>" and "v</key></a>", then to "v" and "</a>", returning "v".
		split = split[1].split(closeTag, -1);
		if (split.length != 2)
			throw new WispError("Unexpected split size on " + closeTag + ": " + split.length);
		return split[0];
	}

	
	/**
	 * Retrieve the MAC Address parameter from the input parameter string
	 * @param inputParams the input parameters to examine 
	 * @return the value of the mac address parameter
	 * @throws WispError if the parameter was not found
	 */
	public static String parseMacAddress(String inputParams) {
		// Define the start and end values for the mac address
		int macParamLoc = inputParams.indexOf(MAC_PARAM_NAME);
		if (macParamLoc == -1) {
			throw new WispError("Unable to find mac address parameter");
		}
		// The +1 steps over the one separator character after the name. For
		// "MacAddr=00%3a11&amp;x=1" the value is "00%3a11", which becomes "00:11".
		int macLoc = macParamLoc + MAC_PARAM_NAME.length() + 1;
		int macLocEnd = inputParams.indexOf(AMPERSAND, macLoc);
		if (macLocEnd == -1) {
			// With no escaped ampersand after it, the value runs to the end of the input.
			macLocEnd = inputParams.length();
		}
		String mac = inputParams.substring(macLoc, macLocEnd);
		// Only the lowercase form "%3a" is replaced; "%3A" passes through unchanged.
		mac = mac.replaceAll("%3a", ":");	// decode URL-encoded colons
		return mac;
	}
	
    protected static String getMd5Hash(String input) {
        try {
            java.security.MessageDigest md = 
            	java.security.MessageDigest.getInstance("MD5");
            
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            byte[] messageDigest = md.digest(input.getBytes());
            // Signum 1 keeps the number positive so toString(16) never emits a minus sign. Leading
            // zero bytes vanish, which is why padding follows.
            BigInteger number = new BigInteger(1,messageDigest);
            String md5 = number.toString(16);
            // For example, a digest whose first byte is 0x0a prints as 31 hex digits, and one
            // added zero restores the full 32.
            while (md5.length() < 32)
                md5 = "0" + md5;
            return md5;
        }
        catch (java.security.NoSuchAlgorithmException e) {
            throw new WispError("No MD5 algorithm");
        }
    }

    
	/**
	 * Create a Wayport authentication post
	 * @param httpClient the client which is attempting to make the post
	 * @param content the content from which the login url will be retrieved
	 * @param mac the mac address
	 * @param seed the md5 seed
	 * @param secret the md5 secret
	 * @param realm the user name to post
	 * @return the post request to be issued
	 * @throws UnsupportedEncodingException thrown if the post data could not be
	 * 			encoded
	 */
	public static HttpPost getWayportPost(HttpClient httpClient, String content, 
							String mac, String seed, String secret, 
							String realm, boolean verbose) throws UnsupportedEncodingException {
        String loginUrl;
        if (verbose) {
        	Log.d(TAG, "CONTENT - " + content);
        }
	
		// Pull out the content
		String loginLocal = parseContent(content, LOGIN_URL, verbose);

        // Determine the real value of the login url
	    String[] loginLocalParts = loginLocal.split("\\?");
	    // Exactly one '?' with text after it is required; "url?" yields one part and "a?b?c"
	    // three, and both throw.
	    if (loginLocalParts.length != 2) {
	        throw new WispError ("Failed to split URL from: " + loginLocal);
	    }
	    loginUrl = loginLocalParts[0];
		String postParams = loginLocalParts[1];
	    postParams = postParams.replaceAll(AMPERSAND, "&");
	    
	    // create the md5 hash for the password
	    String md5Input = mac + seed + secret;
	    String password = WispUtilities.getMd5Hash(md5Input);
	    
	    // Finally, post our password
	    HttpPost post = new HttpPost(loginUrl);
	
	    // Create the post parameters and execute
	    StringBuffer postData = new StringBuffer();
	    // The body reads "username=<realm>&password=<md5>&" followed by the login URL's own
	    // parameters, each value appended exactly as given.
	    postData.append(USERNAME).append("=");
	    postData.append(realm).append("&");
	    postData.append(PASSWORD).append("=");
	    postData.append(password).append("&");
	    postData.append(postParams);
	    if (verbose) {
	        Log.d(TAG, "Executing post of");
	    	// keep the password out of the log
	    	Log.d(TAG, postData.toString().replace(password, "****"));
	    }
		// The declared UnsupportedEncodingException can only come from this constructor.
		StringEntity entity = new StringEntity(postData.toString());
	    post.setEntity(entity);
	    return post;
	}
	
	/**
	 * Retrieve the ip address for a particular host
	 * @param hostname the host for which the ip address should be retrieved
	 * @return the ip address of the host, or -1 if it was not resolved
	 */
	public static int lookupHost(String hostname) {
		InetAddress inetAddress;
	    try {
	        // The lookup may block on DNS; any unresolved name returns -1.
	        inetAddress = InetAddress.getByName(hostname);
	    } catch (UnknownHostException e) {
	        return -1;
	    }
	    byte[] addrBytes;
	    int addr;
	    addrBytes = inetAddress.getAddress();
	    addr = ((addrBytes[3] & 0xff) << 24)
	            | ((addrBytes[2] & 0xff) << 16)
	            | ((addrBytes[1] & 0xff) << 8)
	            |  (addrBytes[0] & 0xff);
	    return addr;
	}

	public static String decrypt(int[] key, String encrypted) throws WispError {
	       // Recover the key bytes (each stored as 127 - value)
        byte[] raw = new byte[key.length];
        // Each entry is turned back into a key byte; for example, an entry of 100 yields 27. The
        // array length fixes the AES key size, and only 16, 24 or 32 entries pass cipher
        // initialisation.
        for (int i = 0; i < key.length; i++)
            raw[i] = (byte)(127 - key[i]);
        
        // The ciphertext arrives as a hex string and is turned into bytes by toByte.
        byte[] enc = toByte(encrypted);
        SecretKeySpec sks = new SecretKeySpec(raw, "AES");
		try {
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, sks);
		    byte[] decrypted = c.doFinal(enc);
		    // The plaintext bytes become a String using the platform default charset.
		    return new String(decrypted);
		}
		catch (Exception ex) {
			// Every cipher failure, such as a bad key length or bad padding, is rethrown as
			// WispError carrying only the original message.
			throw new WispError(ex.getMessage());
		}
	}
	 
	private static byte[] getRawKey(byte[] seed) throws Exception {
		
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		sr.setSeed(seed);
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		return raw;
	}
	 
	/**
	 * Unlike decrypt, the key bytes are used exactly as given, so a result decrypts with decrypt
	 * only when each key entry is 127 minus the matching raw byte. Failures are rethrown as
	 * WispError.
	 */
	public static byte[] encrypt(byte[] raw, byte[] clean) {
		try {
		  SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		  Cipher cipher = Cipher.getInstance("AES");
		  cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		  byte[] encrypted = cipher.doFinal(clean);
		  return encrypted;
		}
		catch (Exception ex) {
			throw new WispError(ex.getMessage());
		}
	}
	
	 public static String fromHex(String src)
	 {
		 // Hex digits become bytes, and those bytes are read as text in the platform default
		 // charset.
		 return new String(toByte(src));
	 }
	 
	 public static byte[] toByte(String hexString) {
	        // An odd trailing character is ignored; for example, "ABC" yields the single byte
	        // 0xAB.
	        int len = hexString.length()/2;
	        byte[] result = new byte[len];
	        for (int i = 0; i < len; i++)
	                result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2),16).byteValue();
	        return result;
	}
	 
    public static String toHex(byte[] buf) {
        // A null array returns the same empty string as an empty one.
        if (buf != null) {
            StringBuffer result = new StringBuffer(2*buf.length);
            for (int i = 0; i < buf.length; i++) {
                appendHex(result, buf[i]);
            }
            return result.toString();
        }
        return "";
    }
    
    private static void appendHex(StringBuffer sb, byte b) {
        // The shift sign-extends negative bytes, and the mask keeps only the nibble; for example,
        // the byte -1 appends "FF".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
}
