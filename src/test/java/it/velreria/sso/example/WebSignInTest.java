/*
 * Drives full browser sign-in flows through WebExample and an SsoServer, started once for the
 * class on free ports. The Browser helper keeps cookies but never follows a redirect by itself; it
 * records the Location, so each hop can be checked. The hops covered are the authorization URL,
 * the code exchange, the cookie contents, the logout redirect and the error page. A ProxySsoStub
 * on the same settings gets tokens directly and checks a token after logout.
 */
package it.velreria.sso.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import it.velreria.sso.StandIn;
import it.velreria.sso.common.SsoException;
import it.velreria.sso.proxy.ProxedClientSetting;
import it.velreria.sso.proxy.ProxySsoStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import oauth2.SsoServer;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sign-in flows of HttpSsoController, through the web example in Jetty and the stand-in SSO
 * server, with a browser that follows no redirect by itself.
 */
public class WebSignInTest {

	private static SsoServer sso;
	private static Server web;
	private static ProxySsoStub stub;
	/**
	 * The expected URLs come from the same free-port settings the servers use, so the assertions
	 * can compare exact strings.
	 */
	private static String home, signedOut, errorPage, authorize, logout;

	@BeforeClass
	public static void start() throws Throwable {
		java.util.Properties settings = StandIn.settings();
		sso = StandIn.start(settings);
		web = WebExample.start(StandIn.client(settings));
		stub = new ProxySsoStub(new ProxedClientSetting(StandIn.client(settings)));
		home = settings.getProperty("redirect.uri");
		signedOut = settings.getProperty("logout.uri");
		errorPage = settings.getProperty("error.uri");
		authorize = settings.getProperty("oauth2.server") + "/oauth/authorize";
		logout = settings.getProperty("oauth2.server") + "/oauth/logout";
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
		sso.stop();
	}

	/** A browser's cookies, and the answer to its last request. */
	private static class Browser {
		/**
		 * cookies maps each name to the value sent back on later requests. setCookies keeps each
		 * full Set-Cookie header, so attributes such as HttpOnly can be checked. A later cookie
		 * with the same name replaces the earlier one in both maps.
		 */
		private final Map<String, String> cookies = new LinkedHashMap<String, String>();
		private final Map<String, String> setCookies = new LinkedHashMap<String, String>();
		private int status;
		private String location, page;

		private Browser request(String url, String form) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// With redirects not followed, status and Location show each 302, and the test decides
			// the next request.
			connection.setInstanceFollowRedirects(false);
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> entry : cookies.entrySet())
				cookie.append(cookie.length() == 0 ? "" : "; ").append(entry.getKey()).append('=').append(entry.getValue());
			// Cookies go out as one header of name=value pairs joined by "; ", for example
			// JSESSIONID=a; sso-temp-cache=b.
			if (cookie.length() > 0) connection.setRequestProperty("Cookie", cookie.toString());
			if (form != null) {
				connection.setDoOutput(true);
				connection.getOutputStream().write(form.getBytes("UTF-8"));
			}
			status = connection.getResponseCode();
			location = connection.getHeaderField("Location");
			// Header index 0 is the status line, whose key is null, so the scan starts at 1 and
			// stops at the first null key.
			for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
				if (!"Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i))) continue;
				// Only the part before the first ';' is the name=value pair. The pair is split at
				// its first '=', so a value may itself contain '='.
				String pair = connection.getHeaderField(i).split(";")[0];
				cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				setCookies.put(pair.substring(0, pair.indexOf('=')), connection.getHeaderField(i));
			}
			// For a 4xx or 5xx status, getInputStream throws, so the error stream is read instead.
			// That stream can be null, which the read loop allows.
			InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int read; input != null && (read = input.read()) >= 0;) body.write(read);
			// The page is trimmed, so the line end that println adds does not affect the
			// assertions.
			page = body.toString("UTF-8").trim();
			return this;
		}

		private Browser get(String url) throws IOException {
			return request(url, null);
		}

		/** Signs in as test.user through the stand-in's login form. */
		private Browser signIn() throws IOException {
			get(home);
			// The first get leaves Location at the authorization page. Posting the form there
			// sends the browser back to home with a code, and the next get exchanges the code.
			request(location, "username=test.user&password=PASSWORD_PLACEHOLDER");
			get(location);
			// The exchange must end on a plain redirect to home, with no code left in the URL.
			assertEquals(home, location);
			return get(home);
		}
	}

	@Test
	public void unsignedRequestGoesToAuthorization() throws IOException {
		Browser browser = new Browser().get(home);
		assertEquals(302, browser.status);
		// The parameters must appear in exactly this order, with redirect_uri URL-encoded and the
		// scopes joined by commas.
		assertEquals(authorize + "?response_type=code&client_id=security-client&redirect_uri=" + URLEncoder.encode(home, "UTF-8")
				+ "&scope=profile,roles&organization=velreria", browser.location);
	}

	@Test
	public void codeIsExchangedAndStatusKept() throws IOException {
		Browser browser = new Browser().get(home);
		browser.request(browser.location, "username=test.user&password=PASSWORD_PLACEHOLDER");
		// The server adds the code to home as the query of the redirect.
		assertTrue(browser.location, browser.location.startsWith(home + "?code="));
		browser.get(browser.location);
		assertEquals(home, browser.location);
		assertTrue(browser.cookies.containsKey("JSESSIONID"));
		// sso-temp-cache holds token|username|expiry, the expiry being an ISO instant ending in Z.
		// Its Set-Cookie header must carry HttpOnly.
		assertTrue(browser.cookies.get("sso-temp-cache"), browser.cookies.get("sso-temp-cache").matches("[^|]+\\|test\\.user\\|\\d{4}-.*Z"));
		assertTrue(browser.setCookies.get("sso-temp-cache"), browser.setCookies.get("sso-temp-cache").contains("HttpOnly"));
		browser.get(home);
		assertEquals(200, browser.status);
		assertEquals("Signed in: test.user, organization velreria", browser.page);
	}

	@Test
	public void requestTokenIsChecked() throws Throwable {
		String token = stub.login("test.user", "PASSWORD_PLACEHOLDER").getToken().getValue();
		// A valid token in the access_token query signs the user in at once, with no authorization
		// redirect.
		assertEquals("Signed in: test.user, organization velreria", new Browser().get(home + "?access_token=" + token).page);

		// An unknown token is refused by the server, and the controller redirects to error.uri.
		Browser browser = new Browser().get(home + "?access_token=unknown");
		assertEquals(302, browser.status);
		assertEquals(errorPage, browser.location);
		assertEquals("Sign-in error.", browser.get(errorPage).page);
	}

	@Test
	public void logoutForgetsTheToken() throws Throwable {
		Browser browser = new Browser().signIn();
		// The token is the first '|'-separated part of sso-temp-cache.
		String token = browser.cookies.get("sso-temp-cache").split("\\|")[0];
		// The logout URL is made by replacing /home, so redirect.uri must contain /home.
		browser.get(home.replace("/home", "/logout"));
		// The controller sends the browser to the server's logout URL with the token, and with
		// logout.uri as the return address.
		assertEquals(logout + "?token=" + token + "&redirect_uri=" + URLEncoder.encode(signedOut, "UTF-8"), browser.location);
		browser.get(browser.location);
		assertEquals(signedOut, browser.location);
		assertEquals("Signed out.", browser.get(signedOut).page);
		// After the server logout, token info refuses the token, and the next request to home
		// starts authorization again.
		assertThrows(SsoException.class, () -> stub.acquireTokenInfo(token));
		browser.get(home);
		assertTrue(browser.location, browser.location.startsWith(authorize + "?"));
	}

	@Test
	public void redirectUriKeepsItsQuery() throws Throwable {
		// Runs its own pair of servers on fresh ports, because this test needs a different
		// redirect.uri from the class-wide one.
		java.util.Properties settings = StandIn.settings();
		String home = settings.getProperty("redirect.uri") + "?app=example&lang=it";
		settings.setProperty("redirect.uri", home);
		SsoServer sso = StandIn.start(settings);
		Server web = WebExample.start(StandIn.client(settings));
		try {
			Browser browser = new Browser().get(home);
			browser.request(browser.location, "username=test.user&password=PASSWORD_PLACEHOLDER");
			// Since home already has a query, the code is added with & rather than ?. The exchange
			// then redirects back to home with its query intact.
			assertTrue(browser.location, browser.location.startsWith(home + "&code="));
			browser.get(browser.location);
			assertEquals(home, browser.location);
			assertEquals("Signed in: test.user, organization velreria", browser.get(home).page);
		} finally {
			web.stop();
			sso.stop();
		}
	}

	@Test
	public void serverErrorIsShown() throws IOException {
		Browser browser = new Browser().get(home);
		browser.request(browser.location, "username=test.user&password=wrong");
		// A refused login comes back in the redirect as error and error_description. The
		// controller shows both as the page, with the + in the description decoded as a space.
		assertEquals(home + "?error=access_denied&error_description=Wrong+credentials", browser.location);
		assertEquals("SSO server error: 'access_denied'. Wrong credentials", browser.get(browser.location).page);
	}

	@Test
	public void cookieSignsANewSessionIn() throws IOException {
		Browser other = new Browser();
		// The new browser gets only the sso-temp-cache cookie, with no JSESSIONID, and that alone
		// signs it in.
		other.cookies.put("sso-temp-cache", new Browser().signIn().cookies.get("sso-temp-cache"));
		assertEquals("Signed in: test.user, organization velreria", other.get(home).page);
	}
}
