/*
 * Tests SsoUtil's key cycle without a server. getKey packs user fields with a domain, a private
 * key and a lifetime into a "rand=..." string, and getUserInfo reverses it. getUserInfo refuses
 * keys made with another private key or domain, and keys that are altered, truncated or expired.
 * The overloads that take a log path write dated GBK log files into a temporary folder for each
 * test, and log() reads them back. validKey is run through a mocked request and response and the
 * TestValid hook class, which records its calls in a static list.
 */
package com.selmeria.sso;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SsoUtilTest {

	private static final String DOMAIN = "selmeria.com";

	private static final String PRIVATE_KEY = "secret";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String logpath;

	private HttpServletRequest request = mock(HttpServletRequest.class);

	private HttpServletResponse response = mock(HttpServletResponse.class);

	@Before
	public void setUp() {
		logpath = tmp.getRoot().getPath();
		// The list is static and outlives each test instance, so it must be cleared before every
		// test.
		TestValid.calls.clear();
	}

	private String log(String kind) throws Exception {
		// The file name is the kind, the date as yyyyMMdd, then ".log". A missing file reads as
		// "", so a later contains check fails instead of throwing.
		File f = new File(logpath, kind + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "GBK") : "";
	}

	private static String rand(String key) {
		// getKey returns the key with a "rand=" prefix, and getUserInfo is given only the value
		// after it.
		return key.substring("rand=".length());
	}

	private static String aliceRand() {
		// The 30 is the lifetime argument; a lifetime of 0 is used below to get an expired key.
		return rand(SsoUtil.getKey(30, DOMAIN, PRIVATE_KEY, new String[]{"alice"}));
	}

	@Test
	public void issuedKeyGivesTheFieldsBack() throws Exception {
		String[] userinfo = {"张三", "张三 <zs@selmeria.com>", ""};
		String key = SsoUtil.getKey(30, DOMAIN, PRIVATE_KEY, userinfo);
		assertTrue(key.startsWith("rand="));
		assertArrayEquals(userinfo, SsoUtil.getUserInfo(rand(key), DOMAIN, PRIVATE_KEY));
		// issued for 张三 until 2099 by a site whose default charset is GBK
		String gbkSiteKey = "F4A5A90BEC10C1279500A47D0464966408D5C5C8FD1404C99V370B2";
		assertArrayEquals(new String[]{"张三"}, SsoUtil.getUserInfo(gbkSiteKey, DOMAIN, PRIVATE_KEY));
	}

	@Test
	public void noUserNoDomainOrTooLongUserGivesNoKey() throws Exception {
		// Both null userinfo and a null domain give null, but only the domain case is checked in
		// the error log.
		assertNull(SsoUtil.getKey(30, DOMAIN, PRIVATE_KEY, null, logpath));
		assertNull(SsoUtil.getKey(30, null, PRIVATE_KEY, new String[]{"alice"}, logpath));
		assertTrue(log("sso_err_").contains("Domain isn't defined"));
		// "%127s" left-pads "alice" with spaces to 127 characters, which is accepted. At 128
		// characters getKey returns null and logs "Username is too long".
		assertNotNull(SsoUtil.getKey(30, DOMAIN, PRIVATE_KEY, new String[]{String.format("%127s", "alice")}, logpath));
		assertNull(SsoUtil.getKey(30, DOMAIN, PRIVATE_KEY, new String[]{String.format("%128s", "alice")}, logpath));
		assertTrue(log("sso_err_").contains("Username is too long"));
	}

	private static String changed(String rand) {
		// Flips the first character between '0' and anything else, so the key always differs in
		// exactly one place: "A1B2" becomes "01B2" and "0ABC" becomes "1ABC".
		return (rand.charAt(0) == '0' ? "1" : "0") + rand.substring(1);
	}

	/**
	 * Any exception counts as a refusal; any return, even null, fails the test.
	 */
	private static void assertRefused(String rand, String domain, String privateKey) {
		try {
			SsoUtil.getUserInfo(rand, domain, privateKey);
			fail("accepted " + rand);
		} catch (Exception expected) {
		}
	}

	@Test
	public void foreignChangedOrExpiredKeyIsRefused() throws Exception {
		String rand = aliceRand();
		assertRefused(rand, DOMAIN, "other");
		assertRefused(rand, "other.com", PRIVATE_KEY);
		assertRefused(changed(rand), DOMAIN, PRIVATE_KEY);
		// Keeps only the first 40 characters of a valid key.
		assertRefused(rand.substring(0, 40), DOMAIN, PRIVATE_KEY);
		String expired = rand(SsoUtil.getKey(0, DOMAIN, PRIVATE_KEY, new String[]{"alice"}));
		// Sleeps just over a second so the zero-lifetime key has passed its expiry before it is
		// checked.
		Thread.sleep(1100);
		assertRefused(expired, DOMAIN, PRIVATE_KEY);
	}

	@Test
	public void requestFormReadsTheRandParameter() throws Exception {
		// An unstubbed getParameter returns null, so with no rand parameter the result is null.
		assertNull(SsoUtil.getUserInfo(request, response, DOMAIN, PRIVATE_KEY));
		when(request.getParameter("rand")).thenReturn(aliceRand());
		assertArrayEquals(new String[]{"alice"}, SsoUtil.getUserInfo(request, response, DOMAIN, PRIVATE_KEY));
	}

	/**
	 * validKey is given this class by name, and each hook call appends an entry to the static
	 * calls list.
	 */
	public static class TestValid implements Valid {
		static List<String> calls = new ArrayList<String>();

		public boolean userExist(String[] userinfo) {
			calls.add("exist " + userinfo[0]);
			// Returning false makes the user look new, so a registration is expected next.
			return false;
		}

		public boolean registerUser(String[] userinfo) {
			calls.add("register " + userinfo[0]);
			return true;
		}

		public String getUserPassword(String[] userinfo) {
			return "pw-" + userinfo[0];
		}

		public String initEnv(HttpServletRequest request, HttpServletResponse response, String[] userinfo, String password) {
			calls.add("initEnv " + password);
			// validKey includes the returned path through the request dispatcher, which the test
			// stubs for "/welcome.jsp".
			return "/welcome.jsp";
		}
	}

	@Test
	public void validKeyRegistersAndSignsInTheUser() throws Exception {
		RequestDispatcher dispatcher = mock(RequestDispatcher.class);
		when(request.getParameter("rand")).thenReturn(aliceRand());
		when(request.getRequestDispatcher("/welcome.jsp")).thenReturn(dispatcher);
		SsoUtil.validKey(request, response, logpath, DOMAIN, PRIVATE_KEY, TestValid.class.getName());
		// The expected order is the existence check, then registration, then initEnv with the
		// password from getUserPassword.
		assertEquals("[exist alice, register alice, initEnv pw-alice]", TestValid.calls.toString());
		verify(dispatcher).include(request, response);
		assertTrue(log("sso_out_").contains("username=alice login!"));
	}

	@Test
	public void validKeyWithBadKeyOrClassIncludesNothing() throws Exception {
		String rand = aliceRand();
		// The first call gets the altered key and the second gets the good key, so the second call
		// fails only because Object is not a hook class.
		when(request.getParameter("rand")).thenReturn(changed(rand), rand);
		SsoUtil.validKey(request, response, logpath, DOMAIN, PRIVATE_KEY, TestValid.class.getName());
		SsoUtil.validKey(request, response, logpath, DOMAIN, PRIVATE_KEY, Object.class.getName());
		assertTrue(TestValid.calls.isEmpty());
		// Neither failed call reaches the dispatcher.
		verify(request, never()).getRequestDispatcher(anyString());
		assertTrue(log("sso_err_").contains("Valid Key fail"));
		assertTrue(log("sso_err_").contains("type class is error!"));
	}
}
