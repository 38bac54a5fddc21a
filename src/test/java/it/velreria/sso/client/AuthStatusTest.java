/*
 * Checks AuthStatus without a server. It covers which step autoNextStep picks as the code, token
 * and login flag are set, which steps validateNextStep refuses in each state, and whether a
 * signed-in status survives Java serialization with its token info.
 */
package it.velreria.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import it.velreria.sso.common.SsoErrorOutcome;
import it.velreria.sso.common.SsoException;
import it.velreria.sso.common.remote.TokenInfoResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class AuthStatusTest {

	@Test
	public void nextStepFollowsStatus() {
		AuthStatus status = new AuthStatus();
		// The choice follows the furthest thing present: nothing gives GET_AUTH_CODE, a code gives
		// ACQUIRE_TOKEN, a token gives GET_TOKEN_INFO, and logged gives JUMP_OPERATION.
		assertEquals(Step.GET_AUTH_CODE, status.autoNextStep());
		status.setCode("code");
		assertEquals(Step.ACQUIRE_TOKEN, status.autoNextStep());
		status.setToken(new AccessToken("token", 0L));
		assertEquals(Step.GET_TOKEN_INFO, status.autoNextStep());
		status.setLogged(true);
		assertEquals(Step.JUMP_OPERATION, status.autoNextStep());
	}

	@Test
	public void validateNextStepRefusals() {
		AuthStatus status = new AuthStatus();
		refused(status, Step.NO_STEP, SsoErrorOutcome.NOSTATE_STEP_NOT_VALID);
		refused(status, Step.ACQUIRE_TOKEN, SsoErrorOutcome.AUTHCODE_REQUIRED);
		refused(status, Step.GET_TOKEN_INFO, SsoErrorOutcome.ACCESS_TOKEN_REQUIRED);
		status.setCode("code");
		// GET_AUTH_CODE is refused only once a code is set, as AUTHCODE_PRESENT. The three earlier
		// refusals all ran on the status before setCode.
		refused(status, Step.GET_AUTH_CODE, SsoErrorOutcome.AUTHCODE_PRESENT);
	}

	/** A signed-in status, as a persisted or replicated session stores it. */
	@Test
	public void signedInStatusIsSerializable() throws Exception {
		AuthStatus status = new AuthStatus();
		status.setToken(new AccessToken("token", 0L));
		TokenInfoResponse info = new TokenInfoResponse("token");
		// The token info is filled by parsing a JSON body, as the server would send it. Scopes and
		// audience are absent, so they stay null.
		info.parse(new DataInputStream(new ByteArrayInputStream(("{\"name\": \"test.user\", \"roles\": [\"user\"],"
				+ " \"attributes\": {\"organization\": \"velreria\"}, \"expires\": \"2026-12-17T18:41:27Z\"}").getBytes("UTF-8"))));
		status.setTokenInfo(info);
		status.setExpires(info.getExpires());
		status.setLogged(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(status);
		AuthStatus copy = (AuthStatus) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("test.user", copy.getTokenInfo().getName());
		assertEquals("velreria", copy.getTokenInfo().getAttributes().get("organization"));
		assertEquals(Step.JUMP_OPERATION, copy.autoNextStep());
		// invalidateToken on the deserialized copy must clear logged. This shows the copy still
		// works as a status and is not only readable data.
		copy.invalidateToken();
		assertFalse(copy.isLogged());
	}

	private static void refused(AuthStatus status, Step step, SsoErrorOutcome outcome) {
		// A refusal both throws and records: the last status takes the same outcome, and the
		// rejected step is still stored.
		SsoException e = assertThrows(SsoException.class, () -> status.validateNextStep(null, step));
		assertEquals(outcome, e.getOutcome());
		assertEquals(outcome, status.getLastSsoStatus());
		assertEquals(step, status.getStep());
	}
}
