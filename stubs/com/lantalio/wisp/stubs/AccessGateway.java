// Stand-in for a Wi-Fi hotspot's access gateway, which can't be had here: serves the login page on loopback and checks the MAC authentication login.
package com.lantalio.wisp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Any GET answers the gateway page, whose LoginURL points back at this gateway and whose
 * seed is fresh for each page. A POST passes (200) when its password is
 * MD5(mac + seed + secret) for a seed that this gateway issued, else fails (401).
 */
public class AccessGateway implements HttpHandler {
	private final HttpServer mServer;
	private final String mSecret;
	private final String mMac;
	private final SecureRandom mRandom = new SecureRandom();
	private final Set<String> mSeeds = ConcurrentHashMap.newKeySet();
	private final AtomicInteger mPages = new AtomicInteger();
	private final AtomicInteger mPosts = new AtomicInteger();

	/**
	 * Start a gateway on a free loopback port.
	 * @param secret the secret shared with the app
	 */
	public AccessGateway(String secret) throws IOException {
		this.mSecret = secret;
		this.mMac = String.format("02:00:00:%02x:%02x:%02x", this.mRandom.nextInt(256),
				this.mRandom.nextInt(256), this.mRandom.nextInt(256));
		this.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.mServer.createContext("/", this);
		this.mServer.start();
	}

	/** @return the address of the gateway's page */
	public String getUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ this.mServer.getAddress().getPort() + "/";
	}

	/** @return how many pages were served */
	public int getPages() {
		return this.mPages.get();
	}

	/** @return how many logins were posted */
	public int getPosts() {
		return this.mPosts.get();
	}

	public void stop() {
		this.mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status;
		if ("POST".equals(exchange.getRequestMethod())) {
			this.mPosts.incrementAndGet();
			Map<String, String> form = new HashMap<>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] parts = pair.split("=", 2);
				form.put(parts[0], parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
			status = 401;
			for (String seed : this.mSeeds)
				if (md5(this.mMac + seed + this.mSecret).equals(form.get("password"))
						&& this.mMac.equals(form.get("MacAddr")) && this.mSeeds.remove(seed))
					status = 200;
			answer = status == 200 ? "Logged in" : "Login refused";
		} else {
			this.mPages.incrementAndGet();
			String seed = new BigInteger(64, this.mRandom).toString(16);
			this.mSeeds.add(seed);
			status = 200;
			answer = "<html><body><!--<WISPAccessGatewayParam><Redirect><LoginURL>" + this.getUrl()
					+ "login?MacAddr=" + this.mMac.replace(":", "%3a") + "&amp;NasId=stub-gateway"
					+ "</LoginURL><Seed>" + seed + "</Seed></Redirect></WISPAccessGatewayParam>-->"
					+ "</body></html>";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String md5(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
