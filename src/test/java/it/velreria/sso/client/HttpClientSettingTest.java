/*
 * Checks HttpClientSetting.validate on the sso.xml settings with one key changed. A removed key
 * and a blank key fail with different outcomes, and a changed SSO server address shows up in the
 * derived endpoint URLs.
 */
package it.velreria.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import it.velreria.sso.StandIn;
import it.velreria.sso.common.SsoErrorOutcome;
import it.velreria.sso.common.SsoException;

import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

public class HttpClientSettingTest {

	private static HttpClientSetting setting(String key, String value) throws IOException {
		Properties settings = StandIn.sso();
		// A null value removes the key, so the test covers a key that is absent rather than one
		// set to an empty string.
		if (value == null) settings.remove(key);
		else settings.setProperty(key, value);
		return new HttpClientSetting(StandIn.client(settings));
	}

	@Test
	public void missingKeyIsMandatory() {
		// Building the setting succeeds; only validate reports the missing key. The message ends
		// with the key name in quotes.
		SsoException e = assertThrows(SsoException.class, () -> setting("token.endpoint", null).validate());
		assertEquals(SsoErrorOutcome.FIELD_MANDATORY, e.getOutcome());
		assertTrue(e.getMessage(), e.getMessage().endsWith("'token.endpoint'"));
	}

	@Test
	public void blankKeyIsEmpty() {
		// A value of only whitespace counts as empty, giving FIELD_EMPTY rather than
		// FIELD_MANDATORY.
		SsoException e = assertThrows(SsoException.class, () -> setting("error.uri", "  ").validate());
		assertEquals(SsoErrorOutcome.FIELD_EMPTY, e.getOutcome());
		assertTrue(e.getMessage(), e.getMessage().endsWith("'error.uri'"));
	}

	@Test
	public void serverIsSubstitutedIntoEndpoints() throws Throwable {
		HttpClientSetting setting = setting("oauth2.server", "http://sso.test:9");
		setting.validate();
		assertEquals("http://sso.test:9/oauth/authorize", setting.getAuthorizationEndpoint());
		assertEquals("http://sso.test:9/oauth/token", setting.getAccessTokenEndPoint());
		assertEquals("http://sso.test:9/users", setting.getChangePasswordEndPoint());
	}
}
