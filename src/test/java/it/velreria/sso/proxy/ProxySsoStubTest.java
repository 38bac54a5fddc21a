/*
 * Checks each ProxySsoStub call against an SsoServer on free ports: login, token info, user info,
 * logout and change password, together with the failure outcome of each. Server refusals show up
 * in two ways. A refused login returns an Authorization that is not logged, while refused info and
 * password calls throw SsoException with their own outcome.
 */
package it.velreria.sso.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import it.velreria.kahuna.util.calendar.EnterpriseCalendar;
import it.velreria.sso.StandIn;
import it.velreria.sso.common.SsoErrorOutcome;
import it.velreria.sso.common.SsoException;
import it.velreria.sso.common.TokenInfo;
import it.velreria.sso.common.UserInfo;

import java.util.Arrays;
import java.util.Calendar;

import oauth2.SsoServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ProxySsoStubTest {

	/**
	 * The server and stub are shared by every test in the class. changePassword changes
	 * admin.user, which no other test signs in as.
	 */
	private static SsoServer server;
	private static ProxySsoStub stub;

	@BeforeClass
	public static void start() throws Throwable {
		java.util.Properties settings = StandIn.settings();
		server = StandIn.start(settings);
		stub = new ProxySsoStub(new ProxedClientSetting(StandIn.client(settings)));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static String token(String username, String password) throws SsoException {
		Authorization auth = stub.login(username, password);
		assertTrue(auth.isLogged());
		return auth.getToken().getValue();
	}

	/**
	 * Asserts both that the call throws SsoException and which outcome it carries.
	 */
	private static void refused(SsoErrorOutcome outcome, ThrowingRunnable call) {
		assertEquals(outcome, assertThrows(SsoException.class, call).getOutcome());
	}

	@Test
	public void login() throws Throwable {
		Authorization auth = stub.login("test.user", "PASSWORD_PLACEHOLDER");
		assertTrue(auth.isLogged());
		assertTrue(auth.getToken().isValid());
		// expires_in arrives as a number of seconds, 3600 here, and the comma-separated scope
		// string is split into profile and roles.
		assertEquals(Long.valueOf(3600), auth.getToken().getExpireIn());
		assertEquals("velreria", auth.getOrganization());
		assertEquals(Arrays.asList("profile", "roles"), Arrays.asList(auth.getScope()));
	}

	@Test
	public void wrongPasswordIsNotLogged() throws Throwable {
		Authorization auth = stub.login("test.user", "wrong");
		// A wrong password does not throw; the outcome is recorded in the Authorization as
		// WRONG_CREDENTIAL, and the token is not valid.
		assertFalse(auth.isLogged());
		assertFalse(auth.getToken().isValid());
		assertEquals(SsoErrorOutcome.WRONG_CREDENTIAL, auth.getLastSsoStatus());
	}

	@Test
	public void blankCredentialsAreRefusedBeforeTheCall() {
		// A blank username and a null password are each refused with their own outcome rather than
		// treated as wrong credentials.
		refused(SsoErrorOutcome.USERNAME_REQUIRED, () -> stub.login(" ", "PASSWORD_PLACEHOLDER"));
		refused(SsoErrorOutcome.PASSWORD_REQUIRED, () -> stub.login("test.user", null));
	}

	@Test
	public void tokenInfo() throws Throwable {
		String token = token("test.user", "PASSWORD_PLACEHOLDER");
		TokenInfo info = stub.acquireTokenInfo(token);
		assertEquals(token, info.getAccessToken());
		assertEquals("test.user", info.getName());
		assertEquals("security-client", info.getAudience());
		assertEquals(Arrays.asList("profile", "roles"), info.getScopes());
		assertEquals(Arrays.asList("user"), info.getRoles());
		assertEquals("velreria", info.getAttributes().get("organization"));
		// The expiry must fall within an hour of now, with up to 100 seconds allowed for elapsed
		// time. For example, 3598 seconds passes and 3450 fails.
		long seconds = info.getExpires().difference(EnterpriseCalendar.now(), Calendar.SECOND);
		assertTrue(String.valueOf(seconds), seconds > 3500 && seconds <= 3600);

		refused(SsoErrorOutcome.GET_TOKEN_INFO_ERROR, () -> stub.acquireTokenInfo("unknown"));
	}

	@Test
	public void userInfo() throws Throwable {
		UserInfo info = stub.acquireUserInfo(token("test.user", "PASSWORD_PLACEHOLDER"));
		assertEquals("test.user", info.getUsername());
		assertEquals("Test", info.getGivenName());
		assertEquals("User", info.getFamilyName());
		assertEquals("test.user@example.org", info.getEmail());
		assertEquals("1980-01-31", info.getBirthdate());
		assertEquals(Arrays.asList("user"), info.getRoles());

		refused(SsoErrorOutcome.GET_USER_INFO_ERROR, () -> stub.acquireUserInfo("unknown"));
	}

	@Test
	public void logout() throws Throwable {
		String token = token("test.user", "PASSWORD_PLACEHOLDER");
		// Logout makes the server refuse the token from then on, and a second logout of the same
		// token does not throw.
		stub.logout(token);
		refused(SsoErrorOutcome.GET_TOKEN_INFO_ERROR, () -> stub.acquireTokenInfo(token));
		stub.logout(token);
	}

	@Test
	public void changePassword() throws Throwable {
		String token = token("admin.user", "ADMIN_PASSWORD_PLACEHOLDER");
		// A wrong current password throws CHANGE_PASSWORD_ERROR and changes nothing, as the change
		// that follows with the right password succeeds.
		refused(SsoErrorOutcome.CHANGE_PASSWORD_ERROR,
				() -> stub.changePassword(token, "velreria", "admin.user", "wrong", "NEW_PASSWORD"));
		stub.changePassword(token, "velreria", "admin.user", "ADMIN_PASSWORD_PLACEHOLDER", "NEW PASSWORD");
		// The new password, which contains a space, now logs in, and the old password no longer
		// does.
		assertTrue(stub.login("admin.user", "NEW PASSWORD").isLogged());
		assertFalse(stub.login("admin.user", "ADMIN_PASSWORD_PLACEHOLDER").isLogged());
	}
}
