/*
 * Starts an embedded Jetty server on a free loopback port, serving the webapp under "/" with a
 * HashLoginService realm, and calls its /sso endpoint over HTTP. Each request sends Basic
 * credentials with the password "secret". A signed-in user who asks for a tourl gets a 302 whose
 * Location carries a rand key, and SsoUtil.getUserInfo decodes that key back to the user. A
 * request with no tourl gets an error page, and one with no credentials gets a 401. The server is
 * shared by every test, started once before the class and stopped after it.
 */
package com.selmeria.sso;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SsoServletTest {

	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS choose a free port, and get() reads the chosen port back from the
		// first connector.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// Users are looked up in stubs/realm.properties, and get() always sends "secret", so any
		// user tested must have that password there.
		server.addBean(new HashLoginService("sso", "stubs/realm.properties"));
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection get(String query, String user) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/sso" + query).openConnection();
		// Redirects are not followed, so the 302 status and its Location header can be read
		// directly.
		c.setInstanceFollowRedirects(false);
		if (user != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes("UTF-8")));
		return c;
	}

	private static String redirect(String tourl) throws Exception {
		HttpURLConnection c = get("?tourl=" + URLEncoder.encode(tourl, "UTF-8"), "alice");
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	@Test
	public void signedInUserIsRedirectedWithAKey() throws Exception {
		String location = redirect("http://b.selmeria.com/x");
		assertTrue(location, location.startsWith("http://b.selmeria.com/x?rand="));
		String rand = location.substring(location.indexOf("rand=") + "rand=".length());
		assertArrayEquals(new String[]{"alice"}, SsoUtil.getUserInfo(rand, "selmeria.com", "secret"));
		// When tourl already has a query, the key is joined with '&' instead of '?'.
		assertTrue(redirect("http://b.selmeria.com/x?a=1").startsWith("http://b.selmeria.com/x?a=1&rand="));
	}

	@Test
	public void noTourlOrNoLoginIsRefused() throws Exception {
		HttpURLConnection c = get("", "alice");
		assertEquals(200, c.getResponseCode());
		// A missing tourl still returns 200, with GBK-encoded error text in the page body instead
		// of an error status.
		assertTrue(IO.toString(c.getInputStream(), "GBK").contains("错误!"));
		// A null user sends no Authorization header, so the request is refused with 401.
		assertEquals(401, get("?tourl=http://b.selmeria.com/x", null).getResponseCode());
	}
}
