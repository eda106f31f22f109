/*
 * Unit tests for WispUtilities: parsing, post building, the hex and cipher helpers, the
 * airplane-mode check and the host lookup, each with inputs small enough to trace. Parser failures
 * show as WispError.
 */
package com.lantalio.wisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WispUtilitiesTest {
	/**
	 * A login address as it appears inside a gateway page: the MAC address is percent-encoded and
	 * the parameters are separated by the HTML entity &amp;.
	 */
	private static final String LOGIN = "http://gateway/login?MacAddr=02%3a00%3a00%3a00%3a00%3a01&amp;NasId=x";

	@Test
	public void parseContentTakesTheOneElement() {
		assertEquals("value", WispUtilities.parseContent("<key>value</key>", "key", true));
		assertEquals("v", WispUtilities.parseContent("a<key>v</key>b", "key", false));
		// parseContent needs exactly one whole element. None, two, or an unclosed one each throw
		// WispError.
		assertThrows(WispError.class, () -> WispUtilities.parseContent("<other>v</other>", "key", false));
		assertThrows(WispError.class, () -> WispUtilities.parseContent("<key>a</key><key>b</key>", "key", false));
		assertThrows(WispError.class, () -> WispUtilities.parseContent("<key>a", "key", false));
	}

	@Test
	public void parseMacAddressDecodesItsParameter() {
		assertEquals("02:00:00:00:00:01", WispUtilities.parseMacAddress(LOGIN));
		// The parameter may come after others, and its %3a escapes decode to colons.
		assertEquals("02:00", WispUtilities.parseMacAddress("http://gateway/?a=b&amp;MacAddr=02%3a00"));
		assertThrows(WispError.class, () -> WispUtilities.parseMacAddress("http://gateway/?a=b"));
	}

	@Test
	public void wayportPostCarriesRealmHashAndParameters() throws Exception {
		HttpPost post = WispUtilities.getWayportPost(null, "<LoginURL>" + LOGIN + "</LoginURL>",
				"02:00:00:00:00:01", "seed", "secret", "realm", true);
		// The post goes to the login address without its query. The query's parameters move into
		// the form body after username, which is set to the realm, and the password hash.
		assertEquals("http://gateway/login", post.getURI().toString());
		assertEquals("username=realm&password=7afe64f353d00252ad08ab19faf9a437"
				+ "&MacAddr=02%3a00%3a00%3a00%3a00%3a01&NasId=x", EntityUtils.toString(post.getEntity()));
		assertEquals("00ea7666417fca2e370190527b3e1f53", WispUtilities.getMd5Hash("wisp359"));
		// A login address with no parameters gives no post and throws.
		assertThrows(WispError.class, () -> WispUtilities.getWayportPost(null,
				"<LoginURL>http://gateway/login</LoginURL>", "m", "s", "s", "r", false));
	}

	@Test
	public void hexAndAesRoundTrip() {
		// toByte reads lower-case hex and toHex writes upper-case, so 00ff10 comes back as 00FF10.
		// fromHex turns each byte pair into a character.
		assertEquals("00FF10", WispUtilities.toHex(WispUtilities.toByte("00ff10")));
		assertEquals("ABC", WispUtilities.fromHex("414243"));
		// key holds 0 to 15 and raw holds 127 down to 112. The test expects decrypt with key to
		// undo encrypt with raw, and decrypt with any other key shown here to throw WispError.
		int[] key = new int[16];
		byte[] raw = new byte[16];
		for (int i = 0; i < key.length; i++) {
			key[i] = i;
			raw[i] = (byte) (127 - i);
		}
		String encrypted = WispUtilities.toHex(WispUtilities.encrypt(raw, "hotspot".getBytes()));
		assertEquals("hotspot", WispUtilities.decrypt(key, encrypted));
		assertThrows(WispError.class, () -> WispUtilities.decrypt(new int[16], encrypted));
	}

	@Test
	public void airplaneModeAndHostLookup() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric starts with airplane mode off, and setting AIRPLANE_MODE_ON to 1 makes the
		// check false.
		assertTrue(WispUtilities.isAirplaneModeOff(context));
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		assertFalse(WispUtilities.isAirplaneModeOff(context));
		// The address bytes 127, 0, 0, 1 are expected packed with the first byte lowest, giving
		// 0x0100007f.
		assertEquals(0x0100007f, WispUtilities.lookupHost("127.0.0.1"));
	}
}
